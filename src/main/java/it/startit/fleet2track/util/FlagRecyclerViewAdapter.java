/*
 * Shows DashBoardValue items as fixed-width, icon-only cards. The description is not drawn on the
 * card but appears as a short toast when the card is tapped or long-pressed. Icons load through
 * Picasso with a default drawable on error, and a missing icon clears the image.
 */
package it.startit.fleet2track.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.DashBoardValue;

import java.util.ArrayList;

public class FlagRecyclerViewAdapter
		extends RecyclerView.Adapter<FlagRecyclerViewAdapter.RecyclerViewHolder> {

	// Arraylist for storing data
	private final ArrayList<DashBoardValue> courseDataArrayList;
	private final Context mContext;
	private final int columnWidthDp;

	// Constructor for initialization
	public FlagRecyclerViewAdapter(ArrayList<DashBoardValue> recyclerDataArrayList,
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
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customrow_dashboard_flag, parent, false);
		return new RecyclerViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerViewHolder holder,
	                             int position) {

		// to set data to textview and imageview of each card layout
		DashBoardValue currValue = courseDataArrayList.get(position);

		// Same sizing rule as the dashboard cards: the column width less 10 dp, converted to
		// pixels.
		int colonnaWidth = (Functions.convertDpToPixels(mContext,
				this.columnWidthDp - 10));
		holder.card.getLayoutParams().width = colonnaWidth;

		// The listeners are replaced on every bind, so they capture the item currently shown by
		// this recycled holder.
		holder.card.setOnLongClickListener(view -> {
			Toast.makeText(mContext, currValue.getDescription(), Toast.LENGTH_SHORT).show();
			// Returning true consumes the long press, so the click listener does not also fire and
			// only one toast appears.
			return true;
		});

		holder.card.setOnClickListener(view -> {
			Toast.makeText(mContext, currValue.getDescription(), Toast.LENGTH_SHORT).show();
		});

		// Only a non-empty icon URL is loaded; errors fall back to the generic I/O drawable.
		if(currValue.getIcon() != null && !currValue.getIcon().isEmpty()){
			Picasso.with(this.mContext)

			       .load(currValue.getIcon())
			       .error(R.drawable.default_dash_io)
			       .into(holder.img);
		} else {
			// The pending load is cancelled before clearing the image, so a recycled card cannot
			// later receive an earlier item's icon.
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

		// variable for our image view and card.
		private final ImageView img;
		private final MaterialCardView card;

		public RecyclerViewHolder(@NonNull View itemView) {
			super(itemView);

			img = itemView.findViewById(R.id.img_dash_io);
			card = itemView.findViewById(R.id.dash_flag_card);
		}
	}
}
