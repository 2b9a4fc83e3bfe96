/*
 * Binds a list of DashBoardValue items into fixed-width cards, each showing a description, a value
 * with its unit, an optional sensor name and an icon. Error values get a red stroke and red text,
 * and their unit is dropped. Icons ending in .svg are downloaded through the shared OkHttp client
 * in Utils and rendered with Sharp. Other icons load through Picasso. Both paths fall back to a
 * default drawable chosen by the I/O type.
 */
package it.startit.fleet2track.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.pixplicity.sharp.Sharp;
import com.squareup.picasso.Picasso;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.DashBoardValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class DashboardRecyclerViewAdapter
		extends RecyclerView.Adapter<DashboardRecyclerViewAdapter.RecyclerViewHolder> {

	// Arraylist for storing data
	private final ArrayList<DashBoardValue> courseDataArrayList;
	private final Context mContext;
	private final int columnWidthDp;

	// Constructor for initialization
	public DashboardRecyclerViewAdapter(ArrayList<DashBoardValue> recyclerDataArrayList,
	                                    Context mcontext, int columnWidthDp) {
		this.courseDataArrayList = recyclerDataArrayList;
		this.mContext = mcontext;
		this.columnWidthDp = columnWidthDp;
	}

	@NonNull
	@Override
	public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
	                                             int viewType) {

		// to inflate the layout for each item of recycler view.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customrow_dashboard_io, parent, false);
		return new RecyclerViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerViewHolder holder,
	                             int position) {

		// to set data to textview and imageview of each card layout
		DashBoardValue currValue = courseDataArrayList.get(position);
		holder.txtName.setText(currValue.getDescription());
		StringBuilder sb = new StringBuilder();
		// A null or empty value shows "-". For example, value "12" with unit "km" and no error
		// gives "12 km", while the same item marked as an error gives just "12".
		if (currValue.getValue() != null && !currValue.getValue().isEmpty()) {
			sb.append(currValue.getValue());
		} else {
			sb.append("-");
		}
		if (currValue.getUnit() != null && !currValue.getUnit().isEmpty() && !currValue.isError()) {
			sb.append(" ").append(currValue.getUnit());
		}
		holder.txtValue.setText(sb.toString());

		// The card width is the column width less 10 dp, converted to pixels. For example, a 120
		// dp column gives a card of 110 dp in pixels.
		int colonnaWidth = (Functions.convertDpToPixels(mContext,
				this.columnWidthDp - 10));
		holder.card.getLayoutParams().width = colonnaWidth;

		// Both branches set the stroke and text colour, so a recycled holder never keeps error
		// styling from the item it showed before.
		if(currValue.isError()){
			holder.card.setStrokeColor(mContext.getResources().getColor(R.color.red1));
			holder.txtValue.setTextColor(mContext.getResources().getColor(R.color.red1));
		}else {
			holder.card.setStrokeColor(mContext.getResources().getColor(R.color.transparent));
			holder.txtValue.setTextColor(mContext.getResources().getColor(R.color.icon_gray));
		}

		//nome sensore per IO tipo 2
		if (currValue.getIosType().intValue() == 2 && currValue.getHandledValueDescription() != null && !currValue.getHandledValueDescription().isEmpty()){
			holder.txtSensorName.setText(currValue.getHandledValueDescription());
			holder.txtSensorName.setVisibility(View.VISIBLE);
		} else {
			// The text is cleared and the view hidden so a recycled holder does not show an
			// earlier item's sensor name.
			holder.txtSensorName.setText("");
			holder.txtSensorName.setVisibility(View.GONE);
		}

		String icon = currValue.getIcon();
		if (icon != null && !icon.isEmpty()) {

			// Items with I/O type 2 fall back to the sensor default image; all others use the
			// generic I/O image.
			int errorImg = (currValue.getIosType().intValue() == 2) ?
					R.drawable.default_dash_sensor_io :
					R.drawable.default_dash_io;

			// The extension check ignores case, so ".SVG" also goes through the SVG path.
			if (icon.toLowerCase().endsWith(".svg")) {
				Utils.fetchSvg(this.mContext, currValue.getIcon(), holder.img, errorImg);
			} else {
				Picasso.with(this.mContext)

						.load(currValue.getIcon())
						.error(errorImg)
						.into(holder.img);
			}
		} else {
			// Cancelling any pending Picasso load stops an earlier request for this recycled
			// holder from filling the image after it has been cleared.
			Picasso.with(this.mContext).cancelRequest(holder.img);
			holder.img.setImageDrawable(null);
		}
	}

	@Override
	public int getItemCount() {
		// this method is used for showing number
		// of card items in recycler view.
		return courseDataArrayList.size();
	}

	// View Holder class which
	// extends RecyclerView.ViewHolder
	public static class RecyclerViewHolder extends RecyclerView.ViewHolder {

		// variable for our text view and image view.
		private final TextView txtName;
		private final TextView txtSensorName;
		private final TextView txtValue;
		private final ImageView img;
		private final MaterialCardView card;

		public RecyclerViewHolder(@NonNull View itemView) {
			super(itemView);

			card = itemView.findViewById(R.id.dash_io_card);
			txtName = itemView.findViewById(R.id.txt_dash_io_name);
			txtSensorName = itemView.findViewById(R.id.txt_dash_io_attach_name);
			txtValue = itemView.findViewById(R.id.txt_dash_io_value);
			img = itemView.findViewById(R.id.img_dash_io);
		}
	}

	public static class Utils {

		/**
		 * A single static client is created on the first fetchSvg call and reused afterwards. It
		 * has a disk cache in the app cache directory limited to 5191680 bytes.
		 */
		private static okhttp3.OkHttpClient httpClient;

		public static void fetchSvg(Context context, String url, final ImageView target, final int defaultImg) {
			if (httpClient == null) {
				httpClient = new okhttp3.OkHttpClient.Builder()
						.cache(new okhttp3.Cache(context.getCacheDir(), 5191680L))
						.build();
			}

			Request request = new Request.Builder().url(url).build();
			// The request runs asynchronously and this method returns at once; the image is set
			// later from the callbacks.
			httpClient.newCall(request).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, @NonNull IOException e) {

					// callbacks run off the main thread
					target.post(() -> target.setImageResource(defaultImg));
				}

				@Override
				public void onResponse(Call call,
				                       @NonNull Response response) {
					try {
						// An error status or any exception here sets the fallback image, as onFailure does.
						if (!response.isSuccessful()) {
							target.post(() -> target.setImageResource(defaultImg));
							return;
						}
						InputStream inputStream = response.body().byteStream();
						// Sharp parses the SVG from the response stream and renders it into the
						// target view.
						Sharp.loadInputStream(inputStream).into(target);
						inputStream.close();
					} catch (Exception ignored) {
						target.post(() -> target.setImageResource(defaultImg));
					} finally {
						// The response is closed on every path, including the early return for an
						// error status.
						response.close();
					}
				}
			});
		}

	}
}
