// Stand-in for the support library's AlertDialog: a real android.app.AlertDialog; its Builder hands on to the framework dialog's public setters.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {
    AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final Context context;
        private final int theme;
        private CharSequence title;
        private CharSequence message;
        private Drawable icon;
        private View view;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        private boolean cancelable = true;
        private DialogInterface.OnDismissListener dismissListener;
        private CharSequence[] items;
        private int choiceMode = ListView.CHOICE_MODE_NONE;
        private int checkedItem = -1;
        private boolean[] checkedItems;
        private DialogInterface.OnClickListener itemListener;
        private DialogInterface.OnMultiChoiceClickListener multiListener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            this.context = context;
            this.theme = theme;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        private Builder button(int which, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[-which - 1] = text;
            buttonListeners[-which - 1] = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(BUTTON_POSITIVE, text, listener);
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(BUTTON_NEGATIVE, text, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(BUTTON_NEUTRAL, text, listener);
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(context.getText(textId), listener);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.choiceMode = ListView.CHOICE_MODE_NONE;
            this.itemListener = listener;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            setItems(items, listener);
            this.choiceMode = ListView.CHOICE_MODE_SINGLE;
            this.checkedItem = checkedItem;
            return this;
        }

        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            this.items = items;
            this.choiceMode = ListView.CHOICE_MODE_MULTIPLE;
            this.checkedItems = checkedItems;
            this.multiListener = listener;
            return this;
        }

        public AlertDialog create() {
            return apply(new AlertDialog(context, theme));
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        private AlertDialog apply(final AlertDialog dialog) {
            if (title != null)
                dialog.setTitle(title);
            if (message != null)
                dialog.setMessage(message);
            if (icon != null)
                dialog.setIcon(icon);
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] != null)
                    dialog.setButton(-i - 1, buttonTexts[i], buttonListeners[i]);
            }
            dialog.setCancelable(cancelable);
            if (dismissListener != null)
                dialog.setOnDismissListener(dismissListener);
            // When items are set, a view given by setView is dropped. The support library's dialog
            // shows the custom view and the list together.
            if (items != null)
                dialog.setView(listView(dialog));
            else if (view != null)
                dialog.setView(view);
            return dialog;
        }

        private ListView listView(final AlertDialog dialog) {
            // The list goes in as the dialog's custom view, so getListView() returns null here.
            // The support library's dialog returns this list instead.
            final ListView list = new ListView(dialog.getContext());
            int layout = choiceMode == ListView.CHOICE_MODE_SINGLE ? android.R.layout.simple_list_item_single_choice
                    : choiceMode == ListView.CHOICE_MODE_MULTIPLE ? android.R.layout.simple_list_item_multiple_choice
                    : android.R.layout.simple_list_item_1;
            list.setAdapter(new ArrayAdapter<>(dialog.getContext(), layout, android.R.id.text1, items));
            list.setChoiceMode(choiceMode);
            if (choiceMode == ListView.CHOICE_MODE_SINGLE && checkedItem >= 0)
                list.setItemChecked(checkedItem, true);
            if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
                for (int i = 0; i < checkedItems.length; i++)
                    list.setItemChecked(i, checkedItems[i]);
            }
            list.setOnItemClickListener((parent, v, position, id) -> {
                if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
                    checkedItems[position] = list.isItemChecked(position);
                    if (multiListener != null)
                        multiListener.onClick(dialog, position, checkedItems[position]);
                    return;
                }
                if (itemListener != null)
                    itemListener.onClick(dialog, position);
                // A plain list closes on a tap even with no listener. The support library sets no
                // click handler without a listener, so its dialog then stays open.
                if (choiceMode == ListView.CHOICE_MODE_NONE)
                    dialog.dismiss();
            });
            return list;
        }
    }
}
