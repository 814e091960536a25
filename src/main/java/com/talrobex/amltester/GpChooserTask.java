/*
 * Runs a feed fetch for a fragment and shows a cancellable spinner from onPreExecute until the
 * result arrives. It then offers the feed's item titles as a list. Picking a title schedules a job
 * whose extras hold that item's id and title, the same two extras the download task reads when it
 * runs as a job. The fragment's progressDialog field is shared: this task creates it and clears
 * it.
 */
package com.talrobex.amltester;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.PersistableBundle;
import android.support.v7.app.AlertDialog;

import com.talrobex.common.RssFetchTask;
import com.talrobex.common.RssItem;
import com.talrobex.common.SystemUtils;

class GpChooserTask extends RssFetchTask {

    final MainPreferencesActivity.GpFragment fragment;

    GpChooserTask(MainPreferencesActivity.GpFragment fragment, Context ctx) {
        super(ctx);
        this.fragment = fragment;
    }

    @Override
    protected void onPostExecute(FetchResult fr) {
        super.onPostExecute(fr);

        // The fetch can outlast the fragment. Once the fragment is detached, none of its dialog,
        // preference or activity is touched.
        if (!fragment.isAdded()) {
            return;
        }

        fragment.progressDialog.dismiss();
        // Nulling the field makes the message handler build a new cancellable dialog next time.
        fragment.progressDialog = null;
        fragment.checkPref.setEnabled(true);
        // A failed fetch leaves feed null. The spinner is gone and the preference is re-enabled,
        // but no chooser appears.
        if (fr.feed == null) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.activity);
        // Titles keep the feed's order, so the clicked index which picks the same item from
        // fr.feed below.
        CharSequence[] titles = new CharSequence[fr.feed.getItems().size()];
        for (int i = 0; i < fr.feed.getItems().size(); i++) {
            titles[i] = SystemUtils.stripPlayStorePrefix(fr.feed.getItems().get(i).getTitle());
        }
        alertDialogBuilder.setItems(titles, (dialog, which) -> {
            RssItem item = fr.feed.getItems().get(which);
            PersistableBundle pb = new PersistableBundle();
            pb.putString("id", RssFetchTask.getIdFromGuid(item));
            pb.putString("title", item.getTitle());
            // Job id 1 carries the item's id and unstripped title.
            SystemUtils.scheduleJob(fragment.activity, 1, pb);
        });
        alertDialogBuilder.create().show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // This runs on the UI thread before the background fetch starts. The dialog stored here is
        // the one onPostExecute dismisses.
        fragment.progressDialog = new ProgressDialog(fragment.activity);
        fragment.progressDialog.setMessage(fragment.getString(R.string.progress));
        fragment.progressDialog.setIndeterminate(true);
        fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        fragment.progressDialog.setCancelable(true);
        fragment.progressDialog.show();
    }
}
