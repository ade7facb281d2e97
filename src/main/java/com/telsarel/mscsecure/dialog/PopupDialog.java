/*
 * Builds a styled popup dialog entirely in code. Callers fill public fields (fields, buttons,
 * background, customView, width, height) before the dialog is created, and onCreate reads them
 * once to lay out either customView alone or a title, a body, optional EditText fields and a row
 * of weighted buttons. Size and color overrides fall back to resource values when they are null or
 * 0. show sizes the window after the base show, keeping the width within 90% of the screen.
 */
package com.telsarel.mscsecure.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsarel.mscsecure.model.Message;
import com.openhapp.android.R;

public class PopupDialog extends Dialog implements View.OnClickListener {

    /**
     * Share of the screen width, in percent, that show allows as the largest dialog width.
     */
    private final int widthPercent = 90;
    /**
     * Width and height in pixels; 0 means use the dialog_width or dialog_height resource, and if
     * that is also 0, MATCH_PARENT or WRAP_CONTENT.
     */
    public int width;
    public int height;
    /**
     * 0 until the first show, which computes it from the screen and keeps it for later calls.
     */
    private int maxWidth;
    private String title;
    private String body;
    /**
     * A null size means the matching integer resource is used instead.
     */
    private Integer titleSize;
    private Integer bodySize;
    private Integer fieldSize;
    private Integer buttonSize;
    /**
     * A color of 0 means the resource color is used, so fully transparent black cannot be chosen
     * through these fields.
     */
    private int titleColor;
    private int bodyColor;
    private int fieldColor;
    private int buttonColor;
    /**
     * EditTexts added in order under the body; they get ids 100, 101 and so on.
     */
    public EditText[] fields;
    /**
     * Each button's array index becomes its view id, which the default click handler uses to find
     * it again; null gives one dismiss button.
     */
    public DialogButton[] buttons;
    public Drawable background;
    public View customView;
    private final Context context;

    /**
     * Button description: label, optional Intent started on click, and an optional listener that
     * replaces the default start-and-dismiss behavior.
     */
    public final class DialogButton {

        public final String text;
        public final Intent intent;
        public View.OnClickListener listener;

        public DialogButton(String text) {
            this.text = text;
            this.intent = null;
        }

        public DialogButton(String text, Intent intent) {
            this.text = text;
            this.intent = intent;
        }
    }

    /**
     * Default constructor
     */
    public PopupDialog(Context c) {
        super(c);
        context = c;
        // Placeholders shown unless setMessage or public fields change the text before onCreate.
        title = "Undefined";
        body = "Undefined";
        background = c.getResources().getDrawable(R.drawable.popup_back);
    }

    /**
     * Construct dialog from string params
     */
    public PopupDialog(Context c, String title, String body) {
        super(c);
        context = c;
        this.title = title;
        this.body = body;
        background = c.getResources().getDrawable(R.drawable.popup_back);
    }

    /**
     * Construct dialog from message
     */
    public PopupDialog(Context c, Message msg) {
        super(c);
        context = c;
        title = msg.getTitle();
        body = msg.getBody();
        background = c.getResources().getDrawable(R.drawable.popup_back);
    }

    /**
     * Set title and body from message
     */
    public final void setMessage(Message msg) {
        // Only takes effect if called before onCreate, since the text is copied into views there.
        title = msg.getTitle();
        body = msg.getBody();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set font
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/trebuc.ttf");

        LinearLayout base = new LinearLayout(context);

        LinearLayout.LayoutParams baseParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        base.setGravity(Gravity.CENTER);
        base.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so these integer resources are pixel values, not dp.
        base.setPadding(
                context.getResources().getInteger(R.integer.dialog_padding_left),
                context.getResources().getInteger(R.integer.dialog_padding_top),
                context.getResources().getInteger(R.integer.dialog_padding_right),
                context.getResources().getInteger(R.integer.dialog_padding_bottom)
        );

        base.setBackgroundDrawable(background);
        base.setLayoutParams(baseParams);

        // Use custom view if set
        if (customView != null) {

            // A custom view replaces the whole standard layout; title, body, fields and buttons
            // are not built, and no default dismiss button is added.
            base.addView(customView);

        } else {

            // Main layout
            //----------------------------------

            // Title
            TextView viewTitle = new TextView(context);

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            viewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            viewTitle.setPadding(
                    context.getResources().getInteger(R.integer.dialog_title_padding_left),
                    context.getResources().getInteger(R.integer.dialog_title_padding_top),
                    context.getResources().getInteger(R.integer.dialog_title_padding_right),
                    context.getResources().getInteger(R.integer.dialog_title_padding_bottom)
            );

            viewTitle.setLayoutParams(titleParams);
            viewTitle.setText(title);
            if (tf != null)
                viewTitle.setTypeface(tf);
            // TextView.setTextSize with one argument uses sp units, for both the override and the
            // resource value.
            if (titleSize != null)
                viewTitle.setTextSize(titleSize);
            else
                viewTitle.setTextSize(context.getResources().getInteger(R.integer.dialog_title_size));
            if (titleColor != 0)
                viewTitle.setTextColor(titleColor);
            else
                viewTitle.setTextColor(context.getResources().getColor(R.color.dialog_title_color));

            base.addView(viewTitle);

            // Body
            TextView viewBody = new TextView(context);

            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            viewBody.setGravity(Gravity.CENTER);
            viewBody.setPadding(
                    context.getResources().getInteger(R.integer.dialog_body_padding_left),
                    context.getResources().getInteger(R.integer.dialog_body_padding_top),
                    context.getResources().getInteger(R.integer.dialog_body_padding_right),
                    context.getResources().getInteger(R.integer.dialog_body_padding_bottom)
            );

            viewBody.setLayoutParams(bodyParams);
            // Keeps the default extra spacing of 0 and multiplies line height by 1.25.
            viewBody.setLineSpacing(0, 1.25f);
            viewBody.setText(body);
            if (tf != null)
                viewBody.setTypeface(tf);
            if (bodySize != null)
                viewBody.setTextSize(bodySize);
            else
                viewBody.setTextSize(context.getResources().getInteger(R.integer.dialog_body_size));
            if (bodyColor != 0)
                viewBody.setTextColor(bodyColor);
            else
                viewBody.setTextColor(context.getResources().getColor(R.color.dialog_body_color));

            base.addView(viewBody);


            // Fields
            //----------------------------------

            LinearLayout viewFields = new LinearLayout(context);

            LinearLayout.LayoutParams fieldsParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            viewFields.setGravity(Gravity.CENTER_HORIZONTAL);
            viewFields.setOrientation(LinearLayout.VERTICAL);
            viewFields.setPadding(
                    context.getResources().getInteger(R.integer.fields_padding_left),
                    context.getResources().getInteger(R.integer.fields_padding_top),
                    context.getResources().getInteger(R.integer.fields_padding_right),
                    context.getResources().getInteger(R.integer.fields_padding_bottom)
            );

            viewFields.setLayoutParams(fieldsParams);

            // With no fields the empty container is still added, so its padding still takes space.
            if (fields != null && fields.length > 0) {
                for (int i = 0; i < fields.length; i++) {
                    EditText field = fields[i];
                    // Ids start at 100 so they do not clash with button ids 0, 1, and so on, as
                    // long as there are fewer than 100 buttons.
                    field.setId(100 + i);

                    LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );

                    field.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.field_back));
                    field.setLayoutParams(fieldParams);
                    field.setPadding(
                            context.getResources().getInteger(R.integer.field_padding_left),
                            context.getResources().getInteger(R.integer.field_padding_top),
                            context.getResources().getInteger(R.integer.field_padding_right),
                            context.getResources().getInteger(R.integer.field_padding_bottom)
                    );
                    if (tf != null)
                        field.setTypeface(tf);
                    if (fieldSize != null)
                        field.setTextSize(fieldSize);
                    else
                        field.setTextSize(context.getResources().getInteger(R.integer.dialog_field_size));
                    if (fieldColor != 0)
                        field.setTextColor(fieldColor);
                    else
                        field.setTextColor(context.getResources().getColor(R.color.dialog_field_color));

                    viewFields.addView(field);
                }
            }

            base.addView(viewFields);


            // Buttons
            //----------------------------------

            LinearLayout viewButtons = new LinearLayout(context);

            LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            // All margins except the top one reuse fields_padding_left.
            buttonsParams.setMargins(
                    context.getResources().getInteger(R.integer.fields_padding_left),
                    0,
                    context.getResources().getInteger(R.integer.fields_padding_left),
                    context.getResources().getInteger(R.integer.fields_padding_left)
            );

            viewButtons.setOrientation(LinearLayout.HORIZONTAL);
            // Button weights below are shares of 100.
            viewButtons.setWeightSum(100f);
            viewButtons.setPadding(
                    context.getResources().getInteger(R.integer.buttons_padding_left),
                    context.getResources().getInteger(R.integer.buttons_padding_top),
                    context.getResources().getInteger(R.integer.buttons_padding_right),
                    context.getResources().getInteger(R.integer.buttons_padding_bottom)
            );

            viewButtons.setLayoutParams(buttonsParams);


            // Add single (dismiss) button if none set
            if (buttons == null) {
                String btn = context.getResources().getString(R.string.dialog_button_dismiss_text);
                buttons = new DialogButton[]{new DialogButton(btn)};
            }

            for (int i = 0; i < buttons.length; i++) {

                Button tempButton = new Button(context);
                // The id equals the array index and is how the default listener finds the
                // DialogButton.
                tempButton.setId(i);
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);

                // The spacing budget is split across the gaps: with buttons_max_spacing 30 and
                // three buttons each gap is 15, given as left margin to buttons 1 and 2; a single
                // button gets no margin.
                int diff = context.getResources().getInteger(R.integer.buttons_max_spacing);
                if (buttons.length > 1) {
                    diff = diff / (buttons.length - 1);
                }

                if (i > 0) {
                    btnParams.setMargins(diff, 0, 0, 0);
                } else {
                    btnParams.setMargins(0, 0, 0, 0);
                }

                if (buttons.length > 1) {
                    // Integer division: three buttons get 33 each, 99 of the 100 weight, leaving a
                    // small empty strip; two buttons get 50 each.
                    btnParams.weight = 100 / buttons.length;
                } else {
                    btnParams.weight = 100f;
                }

                tempButton.setLayoutParams(btnParams);

                tempButton.setText(buttons[i].text);
                if (tf != null)
                    tempButton.setTypeface(tf);
                if (buttonSize != null)
                    tempButton.setTextSize(buttonSize);
                else
                    tempButton.setTextSize(context.getResources().getInteger(R.integer.dialog_button_size));
                if (buttonColor != 0)
                    tempButton.setTextColor(buttonColor);
                else
                    tempButton.setTextColor(context.getResources().getColor(R.color.dialog_button_color));

                tempButton.setBackgroundDrawable(context
                        .getResources()
                        .getDrawable(R.drawable.popup_button_toggle_states));

                // A custom listener replaces the default behavior, so the dialog stays open and
                // any intent is not started unless the listener does it.
                if (buttons[i].listener != null) {
                    tempButton.setOnClickListener(buttons[i].listener);
                } else {
                    tempButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // Finds the clicked entry through the id set above.
                            DialogButton db = buttons[v.getId()];

                            if (db.intent != null) {
                                // The intent is started before the dialog is dismissed.
                                context.startActivity(db.intent);
                            }

                            dismiss();
                        }
                    });
                }

                viewButtons.addView(tempButton);
            }

            base.addView(viewButtons);
        }

        setContentView(base);
    }

    @Override
    public void show() {
        // The base show runs onCreate on first use and creates the window, so the size must be set
        // after it.
        super.show();

        // Defaults used when neither the field nor the resource gives a size.
        int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Calculate width
        if (width != 0) {
            dialogWidth = width;
        } else if (context.getResources().getInteger(R.integer.dialog_width) != 0) {
            dialogWidth = context.getResources().getInteger(R.integer.dialog_width);
        }

        // Calculate height
        if (height != 0) {
            dialogHeight = height;
        } else if (context.getResources().getInteger(R.integer.dialog_height) != 0) {
            dialogHeight = context.getResources().getInteger(R.integer.dialog_height);
        }

        // Calculate max width (percent of screen)
        if (maxWidth == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            maxWidth = (int) (metrics.widthPixels * (widthPercent * 0.01f));
        }

        // Set max width
        if (maxWidth != 0 && (dialogWidth > maxWidth || dialogWidth == ViewGroup.LayoutParams.MATCH_PARENT)) {
            dialogWidth = maxWidth;
        }

        // Set width and height
        getWindow().setLayout(dialogWidth, dialogHeight);
    }

    @Override
    public void onClick(View v) {
        // Dismisses for any view that has this dialog as its click listener; buttons built in
        // onCreate use their own listeners instead.
        dismiss();
    }
}
