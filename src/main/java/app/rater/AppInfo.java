/*
 * Describes one app to prompt for: its package, its message, and an optional icon URL and dialog
 * title.
 */
package app.rater;

public class AppInfo {
    final String packageName;
    final String message;
    public String iconUrl;
    String title;

    public AppInfo(String packageName, String message) {
        this.packageName = packageName;
        this.message = message;
    }
}
