/*
 * Shows a small popup of copy, delete and forward buttons for one message. The constructor
 * inflates the layout, fetches the message database once and wires the three click handlers. Each
 * handler reads the SendMessageActivity static fields at the moment of the click, not when the
 * popup is built, so those fields can be set after construction as long as it happens before a
 * tap. Every handler ends by dismissing the popup; copy and forward put the same text on the
 * clipboard.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

/**
 * Copy, delete and forward options for one message. It acts on the static fields of
 * SendMessageActivity (forwardText, forwardDate, forwardNumber, groupId, isGroupChat), so those
 * fields must describe the target message before the popup is shown.
 */
public class MessageOptionsPopup extends PopupWindow {

    /**
     * The buttons and context are public fields, so other code can reach the buttons after
     * construction.
     */
    public Button copyButton;
    public Button deleteButton;
    public Button forwardButton;
    public Context context;
    public View popupView;
    /**
     * Fetched once in the constructor and used by the delete handler.
     */
    CallLogDatabase messageDatabase;

    public MessageOptionsPopup(Context context) {
        super(context);
        this.context = context;
        // Inflated with no parent, so the layout's root size parameters are not applied; the
        // popup's size comes from setHeight and setWidth below.
        this.popupView = LayoutInflater.from(context).inflate(R.layout.ims_popup_options_layout, null);
        this.setContentView(popupView);

        messageDatabase = CallLogDatabase.getInstance(this.context);

        copyButton = (Button) popupView.findViewById(R.id.im_popup_me_copy_textview);
        deleteButton = (Button) popupView.findViewById(R.id.im_popup_me_delete_textview);
        forwardButton = (Button) popupView.findViewById(R.id.im_popup_me_forward_textview);

        // WRAP_CONTENT sizes the popup to its buttons.
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setWidth(LayoutParams.WRAP_CONTENT);

        // A touch outside dismisses the popup. On older Android versions a PopupWindow only
        // handles outside touches and the back key when a background drawable is set, which is why
        // the empty BitmapDrawable is needed.
        this.setOutsideTouchable(true);
        // Focusable lets the popup take key events, so Back dismisses it before reaching the
        // activity.
        this.setFocusable(true);
        this.setBackgroundDrawable(new BitmapDrawable());

        copyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Before Honeycomb only android.text.ClipboardManager exists; later versions store
                // the text as plain ClipData.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) MessageOptionsPopup.this.context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // forwardText is read now, so it must already hold the text of the message the
                    // popup was opened for.
                    clipboard.setText(SendMessageActivity.forwardText);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) MessageOptionsPopup.this.context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // "label" is only the clip's description; the copied text is forwardText.
                    android.content.ClipData clip = android.content.ClipData.newPlainText("label",
                            SendMessageActivity.forwardText);
                    clipboard.setPrimaryClip(clip);
                }
                // Dismissing after the action stops a second tap from repeating it.
                dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A group message is found by group id and date; any other message is found by
                // number and date.
                if (SendMessageActivity.isGroupChat)
                    messageDatabase.deleteGroupMessage(SendMessageActivity.groupId, SendMessageActivity.forwardDate);
                else
                    messageDatabase.deleteMessage(SendMessageActivity.forwardNumber, SendMessageActivity.forwardDate);

                // The toast is shown after either branch; no result from the delete call is
                // checked here.
                Toast.makeText(MessageOptionsPopup.this.context, R.string.deleted, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forward also copies the text to the clipboard and raises the pendingForwardPicker
                // flag. The popup opens no picker itself.
                SendMessageActivity.pendingForwardPicker = true;
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) MessageOptionsPopup.this.context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(SendMessageActivity.forwardText);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) MessageOptionsPopup.this.context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("label",
                            SendMessageActivity.forwardText);
                    clipboard.setPrimaryClip(clip);
                }
                dismiss();
            }
        });
    }

}
