// Stand-in for the support library's NotificationCompat: its Builder and big-text style hand on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder b(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            return b(icon);
        }

        public Builder c(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            return c(title);
        }

        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            return b(text);
        }

        public Builder d(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            return a(intent);
        }

        public Builder a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            return a(autoCancel);
        }

        public Builder b(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            return b(ongoing);
        }

        public Builder c(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder a(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Builder a(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setStyle(b_2 style) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.text).setBigContentTitle(style.title));
            return this;
        }

        public Notification a() {
            return builder.build();
        }

        public Notification build() {
            return a();
        }
    }

    public static class b_2 {
        CharSequence text;
        CharSequence title;

        public b_2 a(CharSequence text) {
            this.text = text;
            return this;
        }

        public b_2 b(CharSequence title) {
            this.title = title;
            return this;
        }
    }
}
