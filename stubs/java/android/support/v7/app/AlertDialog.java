// Stand-in for the support library's AlertDialog: a real android.app.AlertDialog; its Builder hands on to the framework dialog's public setters.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public Button b(int which) {
        return getButton(which);
    }

    public static class Builder {
        protected final Context context;
        protected final int theme;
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

        public Builder b(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder b(int titleId) {
            return b(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            return b(title);
        }

        public Builder a(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder a(int messageId) {
            return a(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            return a(message);
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder b(View view) {
            this.view = view;
            return this;
        }

        private Builder button(int which, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[-which - 1] = text;
            buttonListeners[-which - 1] = listener;
            return this;
        }

        public Builder c(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(BUTTON_POSITIVE, text, listener);
        }

        public Builder c(int textId, DialogInterface.OnClickListener listener) {
            return c(context.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return c(text, listener);
        }

        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(BUTTON_NEGATIVE, text, listener);
        }

        public Builder a(int textId, DialogInterface.OnClickListener listener) {
            return a(context.getText(textId), listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return a(textId, listener);
        }

        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(BUTTON_NEUTRAL, text, listener);
        }

        public Builder b(int textId, DialogInterface.OnClickListener listener) {
            return b(context.getText(textId), listener);
        }

        public Builder a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder a(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.choiceMode = ListView.CHOICE_MODE_NONE;
            this.itemListener = listener;
            return this;
        }

        public Builder a(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            setItems(items, listener);
            this.choiceMode = ListView.CHOICE_MODE_SINGLE;
            this.checkedItem = checkedItem;
            return this;
        }

        public Builder a(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            this.items = items;
            this.choiceMode = ListView.CHOICE_MODE_MULTIPLE;
            this.checkedItems = checkedItems;
            this.multiListener = listener;
            return this;
        }

        public AlertDialog a() {
            return apply(new AlertDialog(context, theme));
        }

        public AlertDialog create() {
            return a();
        }

        public AlertDialog c() {
            AlertDialog dialog = a();
            dialog.show();
            return dialog;
        }

        protected <T extends AlertDialog> T apply(final T dialog) {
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
            if (items != null)
                dialog.setView(listView(dialog));
            else if (view != null)
                dialog.setView(view);
            return dialog;
        }

        private ListView listView(final AlertDialog dialog) {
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
                if (choiceMode == ListView.CHOICE_MODE_NONE)
                    dialog.dismiss();
            });
            return list;
        }
    }
}
