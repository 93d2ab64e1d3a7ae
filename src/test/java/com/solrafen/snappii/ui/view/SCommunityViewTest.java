/*
 * Holds two end-to-end checks of the Community tab against one StubServer shared by the class. The
 * first logs in and dismisses the explanation alert. It asks a question through the ask dialog,
 * opens the question from the list and answers it through a dialog with the same ids. Along the
 * way it checks the list rows and the author name the server stored. The second shows that a
 * visitor gets an Account alert instead of the ask dialog, and that a question of spaces only
 * gives an error toast and adds nothing on the server.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.xfusion_media.oregon_athletics.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * On the Community tab a logged-in fan asks a question, opens it and answers it; the
 * lists show what the server now holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SCommunityViewTest {

    /**
     * Started once per class, so questions added by one test are still there for the other.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void aFanAsksAndAnswersAQuestion() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.login("demo@example.org", "demo-pass-1");
        host.waitFor(() -> host.tabTitles().contains("Members"), "login");

        host.openTab("Community");
        SCommunityView community = host.find(SCommunityView.class, "community");
        // The explanation alert appears on opening the tab and is dismissed with its positive
        // button before the ask button is used.
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the explanation");
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ask other fans about tickets, parking and game day.", shadowOf(explanation).getMessage().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The ask dialog's text field is R.id.question and btnYes sends it.
        community.findViewById(R.id.button_question).performClick();
        host.pump();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((TextView) ask.findViewById(R.id.question)).setText("Where do I park on game day?");
        ask.findViewById(R.id.btnYes).performClick();
        ListView questions = community.findViewById(R.id.list);
        // The list refreshes only after the server answers, so the count is polled rather than
        // asserted.
        host.waitFor(() -> questions.getCount() == 1, "the question in the list");
        assertEquals("Where do I park on game day?", ((CommunityQuestion) questions.getItemAtPosition(0)).getText());
        // The stored user name is the account's, not anything typed, so the question was sent with
        // the logged-in identity.
        assertEquals("Demo User", server.state().getAsJsonArray("questions").get(0).getAsJsonObject().get("userName").getAsString());

        questions.performItemClick(null, 0, 0);
        host.pump();
        // The question view reuses the ids button_question and list, here for answering and for
        // the responses.
        SQuestionView question = host.find(SQuestionView.class, "question");
        assertEquals("Where do I park on game day?", ((TextView) question.findViewById(R.id.question)).getText().toString());
        question.findViewById(R.id.button_question).performClick();
        host.pump();
        Dialog answer = ShadowDialog.getLatestDialog();
        ((TextView) answer.findViewById(R.id.question)).setText("Lot B opens at 9 am.");
        answer.findViewById(R.id.btnYes).performClick();
        ListView responses = question.findViewById(R.id.list);
        // The responses list may have no adapter yet when the view opens, so the wait requires one
        // as well as a single row.
        host.waitFor(() -> responses.getAdapter() != null && responses.getCount() == 1, "the response");
        assertEquals("Lot B opens at 9 am.", ((CommunityResponse) responses.getItemAtPosition(0)).getText());
    }

    @Test
    public void visitorsAreAskedToLogInAndBlankQuestionsAreNotSent() throws Exception {
        // JUnit fixes no order between tests and the server is shared, so the count is taken first
        // instead of assuming zero.
        int asked = server.state().getAsJsonArray("questions").size();
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.openTab("Community");
        SCommunityView community = host.find(SCommunityView.class, "community");
        community.findViewById(R.id.button_question).performClick();
        // Not logged in, the ask button shows an Account alert, and assertSame confirms no other
        // dialog opened after it.
        assertEquals("Account", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertSame(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());

        host.login("demo@example.org", "demo-pass-1");
        host.waitFor(() -> host.tabTitles().contains("Members"), "login");
        // The tab is reopened after login and the view looked up again rather than reusing the
        // earlier reference.
        host.openTab("Community");
        host.find(SCommunityView.class, "community").findViewById(R.id.button_question).performClick();
        host.pump();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((TextView) ask.findViewById(R.id.question)).setText("   ");
        // A question of only spaces is treated as blank: an error toast is shown and the server's
        // question count stays as before.
        ask.findViewById(R.id.btnYes).performClick();
        assertEquals("Error add response", ShadowToast.getTextOfLatestToast());
        assertEquals(asked, server.state().getAsJsonArray("questions").size());
    }
}
