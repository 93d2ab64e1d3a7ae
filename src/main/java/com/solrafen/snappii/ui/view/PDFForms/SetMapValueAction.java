/*
 * Lets a user fill a PDF form field from a map location. Running the action launches the location
 * picker under a request code from the activity result bus, and the picked SLocationValue later
 * comes back through setExternalValue. The type chosen at construction decides both the icon and
 * which form of the location becomes the field value. Text-location fields get a JSON wrapper
 * instead, whatever the type.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.values.SLocationValue;
import com.xfusion_media.oregon_athletics.R;

class SetMapValueAction extends SetValueFromActivityAction {
    public static final int MAP_COORDINATES = 1;
    public static final int MAP_IMAGE_LINK = 2;
    public static final int MAP_ADDRESS = 3;
    public static final int MAP_IMAGE = 4;
    /**
     * One of the four MAP_ constants; it defaults to coordinates, but the constructor always
     * overwrites it.
     */
    private int type = MAP_COORDINATES;

    public SetMapValueAction(Context context, String elementTitle, String actionTitle, PdfField itemOptions, int type) {
        // The element title is handed to the parent as the parent control id, which later tags the
        // activity request.
        super(context, actionTitle, itemOptions, elementTitle);
        this.type = type;
    }

    @Override
    public int getIcon() {
        // Starts from the map image icon, so a type outside the four constants still gets one.
        int iconResourceId = R.drawable.map_image;
        switch (type) {
            case MAP_COORDINATES:
                iconResourceId = R.drawable.map_coordinates;
                break;
            case MAP_IMAGE_LINK:
                iconResourceId = R.drawable.map_link;
                break;
            case MAP_ADDRESS:
                iconResourceId = R.drawable.map_text_address;
                break;
            case MAP_IMAGE:
                iconResourceId = R.drawable.map_image;
                break;
        }

        return iconResourceId;
    }

    @Override
    public void setExternalValue(Object value) {
        // The value must be an SLocationValue, otherwise the cast throws before any field is
        // touched.
        SLocationValue locationValue = (SLocationValue) value;
        String fieldValue = "";

        switch (type) {
            case MAP_COORDINATES:
                fieldValue = locationValue.toString();
                break;
            case MAP_IMAGE_LINK:
                // A link-parsing failure is only logged, and the field is then notified without a
                // link.
                try {
                    fieldValue = PdfViewer.coverNotUploadedLink(Uri.parse(((SLocationValue) value).getPath()).getPath());
                } catch (Exception e) {
                    Log.e(PdfViewer.TAG, e.getMessage(), e);
                }
                break;
            case MAP_ADDRESS:
                fieldValue = locationValue.getDescription();
                break;
            case MAP_IMAGE:
                // Blocks until the map image is loaded at the field's own width and height, then
                // uses the string returned by saveBitmapToFile as the value.
                Bitmap imageBitmap = ImageLoader.getInstance().loadImageSync(locationValue.getPath(), new ImageSize(getItemOptions().width, getItemOptions().height));
                fieldValue = PdfViewer.saveBitmapToFile(imageBitmap, locationValue.getPath());
                break;
        }

        // For text-location fields the per-type value is discarded, giving
        // {"value":description,"additionalValues":{"location":coordinates text,"map_image":path}}.
        // For the image type, the map image was still loaded and saved above.
        if (getItemOptions().itemType == FieldType.TEXT_LOCATION) {
            JsonObject locationValueJson = new JsonObject();

            JsonObject locationJson = new JsonObject();
            locationJson.addProperty("location", locationValue.toString());
            locationJson.addProperty("map_image", locationValue.getPath());

            locationValueJson.addProperty("value", locationValue.getDescription());
            locationValueJson.add("additionalValues", locationJson);
            fieldValue = locationValueJson.toString();
        }

        notifyValueChanged(fieldValue);
    }

    @Override
    public void run() {
        super.run();
        startLocationActivity();
    }

    private void startLocationActivity() {
        String parentControlId = getParentControlId();
        SBundle bundle = new SBundle(parentControlId);
        // The request code is bound to the bundle so the result bus can route the result back to
        // this parent control. The bundle marks it as a map result for this field id.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        Intent intent = new Intent(getContext(), LocationInActivity.class);
        intent.putExtra("fieldId", getItemOptions().fieldId);
        bundle.getBundle().putString("activityResultType", "map");
        bundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
        getActivityStarter().startActivityForResult(intent, requestCode);
    }
}
