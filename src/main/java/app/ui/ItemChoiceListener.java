/*
 * Handles a tap in the feed chooser. It looks up the item at the tapped position and compares its
 * displayed title with the installed Play Store version, only to log the outcome. It then
 * schedules job 1 with the item's id and title in a PersistableBundle.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.talrobex.common.AppLog;
import com.talrobex.common.RssFetchTask;
import com.talrobex.common.RssItem;
import com.talrobex.common.SystemUtils;

class ItemChoiceListener implements DialogInterface.OnClickListener {

    final RssFetchTask.FetchResult feedResult;
    final CharSequence[] titles;
    final FeedLoadTask loadTask;

    ItemChoiceListener(final FeedLoadTask loadTask, RssFetchTask.FetchResult fr, CharSequence[] titles) {
        this.loadTask = loadTask;
        feedResult = fr;
        this.titles = titles;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, final int which) {
        final RssItem selectedItem = feedResult.feed.getItems().get(which);
        final String title = titles[which].toString();

        String currentPlayStoreVersion = SystemUtils.getPlayStoreVersion(loadTask.activity);
        // TextUtils.isEmpty treats null as empty, so a missing version always takes the not-same
        // branch; the job is scheduled in both cases.
        if (!TextUtils.isEmpty(currentPlayStoreVersion) && title.contains(currentPlayStoreVersion)) {
            AppLog.logError(MainActivity.TAG, "SAME");
        } else {
            AppLog.logDebug(MainActivity.TAG, "not same");
        }

        PersistableBundle pb = new PersistableBundle();
        pb.putString("id", RssFetchTask.getIdFromGuid(selectedItem));
        // The bundle gets the raw item title, not the stripped display title from the array.
        pb.putString("title", selectedItem.getTitle());

        SystemUtils.scheduleJob(loadTask.activity, 1, pb);
    }
}
