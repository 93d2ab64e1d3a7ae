/*
 * build gets a new command from the subclass hook, then adds its name as cmd and a format: json
 * while responseFormat is null, xml otherwise.
 */
package com.solrafen.snappii.network.commands;

public abstract class CommandBuilder<C extends ServerCommand> {

    private String responseFormat = null;

    public C build() {
        C command = createNewCommand();
        command.getParams().put("cmd", command.getCommand());
        command.getParams().put("format", (responseFormat == null ? "json" : "xml"));
        return command;
    }

    protected abstract C createNewCommand();

}
