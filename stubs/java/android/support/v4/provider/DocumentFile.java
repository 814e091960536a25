// Stand-in for the support library's document file: hands on to DocumentsContract for content tree uris and to plain files for file uris.
package a.b.f.f;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import java.io.File;

public class a_2 {
    private final Context context;
    private final Uri uri;

    private a_2(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static a_2 a(Context context, Uri treeUri) {
        if ("file".equals(treeUri.getScheme()))
            return new a_2(context, treeUri);
        return new a_2(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }

    public a_2 a(String mimeType, String displayName) {
        try {
            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath(), displayName);
                file.createNewFile();
                return new a_2(context, Uri.fromFile(file));
            }
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            return created == null ? null : new a_2(context, created);
        } catch (Exception e) {
            return null;
        }
    }

    public Uri a() {
        return uri;
    }
}
