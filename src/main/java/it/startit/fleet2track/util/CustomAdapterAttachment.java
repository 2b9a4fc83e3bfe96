/*
 * Lists attachments with tap to open, a share button, and, for attachments the current user
 * uploaded from the app, a delete button behind a confirmation dialog. Opening and sharing use
 * local data through Functions.openFile or shareFile. When the content must be fetched first, they
 * call WSGetAttachmentStream instead, with the flag false for opening and true for sharing. Every
 * row is inflated fresh and convertView is ignored, so listeners are bound anew on each call.
 */
package it.startit.fleet2track.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.Attachment;
import it.startit.fleet2track.datasources.WSDeleteAttachment;
import it.startit.fleet2track.datasources.WSGetAttachmentStream;

import java.util.List;

public class CustomAdapterAttachment extends ArrayAdapter<Attachment> {

    private Context context;
    private Activity act;

    public CustomAdapterAttachment(Context context, int textViewResourceId, List<Attachment> objects, Activity act) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.act = act;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call, even when a recycled convertView is available.
        View view = layoutInflater.inflate(R.layout.customrow_attachment, null);

        final Attachment a = getItem(position);

        // A null item yields an empty row with no listeners.
        if (a != null) {

            final ImageButton btnDelete = view.findViewById(R.id.btn_delete_attach);
            TextView tvFileName = view.findViewById(R.id.title);
            TextView tvDate = view.findViewById(R.id.date);

            view.setOnClickListener(v -> {

                try {

                    // Fetches when needGetStream says so, or when there is neither a local file
                    // nor an in-memory stream. Example: needGetStream false, no local file,
                    // fileStream set opens directly.
                    if (Functions.needGetStream(a.fileName) || (!Functions.localFileExists(a) && a.fileStream == null))
                        new WSGetAttachmentStream().getAttachStream(this.context, a.id, false);
                    else
                        Functions.openFile(act, a);

                } catch (Exception e) {
                    // Any exception while opening or fetching ends in this toast, not a crash.
                    Toast.makeText(this.context, context.getString(R.string.unable_open_file), Toast.LENGTH_SHORT).show();
                }

            });

            // Only app uploads made by the user in GlobalData.personCode can be deleted.
            if (a.type.equals("FROM_APP") && a.uploadedBy.equals(GlobalData.personCode)) {

                btnDelete.setVisibility(View.VISIBLE);

                btnDelete.setOnClickListener(v -> {

                    // The dialog closes before the delete request starts.
                    MaterialDialog.SingleButtonCallback callBackOK = (dialog, which) -> {

                        dialog.dismiss();
                        new WSDeleteAttachment().deleteAttach(getContext(), a);
                    };

                    MaterialDialog.SingleButtonCallback callBackKO = (dialog, which) -> dialog.dismiss();

                    Functions.showDialog(context, R.string.attenzione, R.string.delete_confirm_file, R.string.conferma, callBackOK, R.string.cancel, callBackKO);

                });

            } else {
                // INVISIBLE keeps the button's space so row layout stays aligned. The listener is
                // cleared as well.
                btnDelete.setVisibility(View.INVISIBLE);
                btnDelete.setOnClickListener(null);
            }

            View btnShare = view.findViewById(R.id.btn_share_attach);
            btnShare.setOnClickListener(v -> {

                try {

                    // Fetches only when no stream is held and either needGetStream is true or the
                    // local file is missing. Example: needGetStream true with fileStream already
                    // set shares directly, while a tap on the row would fetch.
                    if ((Functions.needGetStream(a.fileName) || !Functions.localFileExists(a)) && a.fileStream == null)
                        new WSGetAttachmentStream().getAttachStream(this.context, a.id, true);
                    else
                        Functions.shareFile(act, a);

                } catch (Exception e) {
                    Toast.makeText(this.context, context.getString(R.string.unable_open_file), Toast.LENGTH_SHORT).show();
                }

            });

            tvFileName.setText(a.fileName);
            tvDate.setText(a.getUploadedDateString());
        }

        return view;
    }
}
