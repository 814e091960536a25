// Stand-in for the support library's document file: hands on to DocumentsContract for content tree uris and to plain files for file uris.
package android.support.v4.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import java.io.File;

public class DocumentFile {
    private final Context context;
    private final Uri uri;

    private DocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        // File uris are accepted as trees here. The support library's fromTreeUri reads a tree
        // document id, which a file uri lacks.
        if ("file".equals(treeUri.getScheme()))
            return new DocumentFile(context, treeUri);
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }

    public DocumentFile createFile(String mimeType, String displayName) {
        try {
            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath(), displayName);
                file.createNewFile();
                return new DocumentFile(context, Uri.fromFile(file));
            }
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            return created == null ? null : new DocumentFile(context, created);
        } catch (Exception e) {
            return null;
        }
    }

    public Uri getUri() {
        return uri;
    }
}
