/*
 * Sends an existing file from disk to the Android print framework as one document. onLayout
 * reports a document of unknown page count and asks for a new write whenever the print attributes
 * change. onWrite then copies the file's bytes unchanged into the destination in 16 KB chunks,
 * checking for cancellation between chunks, and reports either cancellation, completion for all
 * pages, or failure.
 */
package ixnetra.net.serafah.store;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePrintAdapter extends PrintDocumentAdapter {
    Context context=null;
    String filePath = "";

    public FilePrintAdapter(Context cntx, String path) {
        context = cntx;
        filePath = path;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
        } else {
            // The document name passed here is fixed and does not depend on filePath.
            PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(" file name");

            // Content type.
            builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    //Content page count.
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();

            // Return print information to print framework
            callback.onLayoutFinished(builder.build(),
                    !newAttributes.equals(oldAttributes));
        }
    }

    @Override
    public void onWrite(PageRange[] pageRanges,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {

        InputStream input = null;
        OutputStream output = null;

        try {

            File f=new File(filePath);

            input = new FileInputStream(f);
            output = new FileOutputStream(destination.getFileDescriptor());

            byte[] buf = new byte[16384];
            int bytesRead;

            // Copying ends when read returns -1 at end of file or once cancellation is seen; bytes
            // already written stay in the destination.
            while ((bytesRead = input.read(buf)) >= 0 && !cancellationSignal.isCanceled()){

                output.write(buf, 0, bytesRead);


            }

            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();

            } else {
                // The file is written whole whatever pageRanges asked for, so every page is
                // reported as written.
                callback.onWriteFinished(new PageRange[]
                        {PageRange.ALL_PAGES});
            }
        } catch (Exception e) {
            // Any exception, including a missing or unreadable file, is reported as a failure
            // carrying its message.
            callback.onWriteFailed(e.getMessage());

        } finally {

            // Close errors are ignored because the callback has already been told the outcome.
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (IOException e) {
            }
        }
    }
}
