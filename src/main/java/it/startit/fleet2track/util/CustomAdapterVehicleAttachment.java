/*
 * Builds one list row per vehicle attachment, showing its file name and upload date. Tapping the
 * row opens the file and the share button shares it. Either action works directly when a local
 * copy or an in-memory stream is available. Otherwise it asks WSGetVehicleAttachmentStream to
 * fetch the stream, passing a flag that says whether to share it. A delete button appears only for
 * car sharing attachments uploaded by the current person, and deletion goes through
 * WSDeleteVehicleAttachment after a confirmation dialog. The activity and type given to the
 * constructor are kept for these calls.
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
import it.startit.fleet2track.beans.VehicleAttachment;
import it.startit.fleet2track.datasources.WSDeleteVehicleAttachment;
import it.startit.fleet2track.datasources.WSGetVehicleAttachmentStream;

import java.util.List;

public class CustomAdapterVehicleAttachment extends ArrayAdapter<VehicleAttachment> {
	private Context context;
	private String type;
	private Activity act;

	public CustomAdapterVehicleAttachment(Context context, int textViewResourceId,
	      List<VehicleAttachment> objects, Activity activity, String type) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.act = activity;
		this.type = type;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on every call and convertView is not reused, so each row starts
		// with no listeners and default visibility.
		View v = layoutInflater.inflate(R.layout.customrow_attachment, null);

		VehicleAttachment i = getItem(position);
		final VehicleAttachment obj = i;
		// A null item returns the inflated row with no text and no listeners.
		if (i != null) {
			final ImageButton imgBtn = (ImageButton) v.findViewById(R.id.btn_delete_attach);
			TextView txtView1 = (TextView) v.findViewById(R.id.title);
			TextView txtView2 = (TextView) v.findViewById(R.id.date);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						// The file opens straight away when no stream download is needed and a
						// local copy exists, or when the stream is already held in memory.
						// Otherwise it is fetched with the share flag set to false.
						if ((!Functions.needGetStream(obj.fileName) && Functions.localFileExists(obj)) || obj.fileStream != null) {
							Functions.openFile(act, obj);
						} else {
							WSGetVehicleAttachmentStream ws = new WSGetVehicleAttachmentStream();
							ws.getAttachStream(context, obj.id, false, type);
						}
					} catch (Exception e) {
						// Any exception from opening or fetching ends in a short toast instead of
						// propagating out of the click handler.
						Toast.makeText(context, context.getString(R.string.unable_open_file), Toast.LENGTH_SHORT).show();
					}

				}
			});
			// only the uploader can delete a car sharing attachment
			if (i.type.equals("vehicleCarSharing") && i.uploadedBy.equals(GlobalData.personCode)) {
				imgBtn.setVisibility(View.VISIBLE);
				imgBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MaterialDialog.SingleButtonCallback listener = (dialog, which) -> {

							// The dialog is closed before the delete request is sent to the web
							// service.
							dialog.dismiss();
							WSDeleteVehicleAttachment ws = new WSDeleteVehicleAttachment();
							ws.deleteAttach(getContext(), obj);
						};
						Functions.showDialog(context, R.string.attenzione, R.string.delete_confirm_file, R.string.conferma, listener, R.string.cancel
						      , (dialog, which) -> dialog.dismiss());
					}
				});
			} else {
				// The button is hidden and its listener cleared for every other attachment, so a
				// row never offers deletion to someone who is not the uploader.
				imgBtn.setVisibility(View.GONE);
				imgBtn.setOnClickListener(null);
			}
			ImageButton btnshare = (ImageButton) v.findViewById(R.id.btn_share_attach);
			btnshare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						// Same decision as the row click, but the fetch passes true so the fetched
						// stream is used for sharing rather than opening.
						if ((!Functions.needGetStream(obj.fileName) && Functions.localFileExists(obj)) || obj.fileStream != null) {
							Functions.shareFile(act, obj);
						} else {
							WSGetVehicleAttachmentStream ws = new WSGetVehicleAttachmentStream();
							ws.getAttachStream(context, obj.id, true, type);
						}
					} catch (Exception e) {
						Toast.makeText(context, context.getString(R.string.unable_open_file), Toast.LENGTH_SHORT).show();
					}

				}
			});
			txtView1.setText(i.fileName);
			txtView2.setText(i.getUploadedDateString());
		}

		return v;

	}

}
