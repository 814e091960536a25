/*
 * Fetches an RSS feed in the background with an indeterminate progress dialog showing, then offers
 * the feed's item titles in a chooser. onPreExecute stores the dialog on the activity, and
 * onPostExecute dismisses it, clears the field and re-enables the main button. The title array is
 * built in feed order, so the chooser position passed to ItemChoiceListener maps straight back to
 * the same feed item.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.talrobex.amltester.R;
import com.talrobex.common.RssFetchTask;
import com.talrobex.common.SystemUtils;

class FeedLoadTask extends RssFetchTask {

    final MainActivity activity;

    FeedLoadTask(MainActivity ma, Context context) {
        super(context);
        activity = ma;
    }

    @Override
    protected void onPostExecute(FetchResult fr) {
        super.onPostExecute(fr);

        // Once the activity is finishing, its dialogs can't be shown, so all UI work is skipped;
        // the activity's onDestroy closes the progress dialog.
        if (activity.isFinishing()) {
            return;
        }

        activity.progressDialog.dismiss();
        activity.progressDialog = null;
        activity.doitButton.setEnabled(true);
        // A failed fetch leaves only the re-enabled button; no chooser is shown.
        if (fr.feed == null) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        CharSequence[] titles = new CharSequence[fr.feed.getItems().size()];
        for (int i = 0; i < fr.feed.getItems().size(); i++) {
            // Display titles lose their Play Store prefix; the listener receives this same array,
            // so its version check compares against the stripped text.
            titles[i] = SystemUtils.stripPlayStorePrefix(fr.feed.getItems().get(i).getTitle());
        }
        alertDialogBuilder.setItems(titles, new ItemChoiceListener(FeedLoadTask.this, fr, titles));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Kept on the activity so onPostExecute and the activity's onDestroy can both reach and
        // dismiss it.
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setMessage(activity.getString(R.string.progress));
        activity.progressDialog.setIndeterminate(true);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        activity.progressDialog.setCancelable(true);
        activity.progressDialog.show();
    }
}
