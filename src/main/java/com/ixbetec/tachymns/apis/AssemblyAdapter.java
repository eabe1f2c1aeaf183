/*
 * Feeds a list of AssemblyEntry objects into a RecyclerView, one card per entry.
 * onCreateViewHolder inflates the assembly_cardview layout, and the holder caches its text views.
 * onBindViewHolder then fills those views from the entry at the given position. The adapter keeps
 * the caller's list reference, so later changes to that list appear only after the usual
 * RecyclerView notify calls.
 */
package com.ixbetec.tachymns.apis;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbetec.tachymns.R;

import java.util.List;

public class AssemblyAdapter extends RecyclerView.Adapter<AssemblyAdapter.AssemblyViewHolder> {
    private List<AssemblyEntry> assemblies;

    public AssemblyAdapter(List<AssemblyEntry> list)
    {
        assemblies = list;
    }

    @Override
    public int getItemCount() {
        return assemblies.size();
    }

    @Override
    public void onBindViewHolder(AssemblyViewHolder assemblyViewHolder, int i) {
        AssemblyEntry entry = assemblies.get(i);
        // For example, name "North", district "Central" and area "East" give "North Assembly" and
        // "(Central District - East Area)".
        String assemblyName = entry.getAssemblyName() + " " + "Assembly";
        assemblyViewHolder.assemblyView.setText(assemblyName);
        String details = "(" + entry.getDistrict() + " District - "+entry.getArea() + " Area)";
        assemblyViewHolder.detailsView.setText(details);
        assemblyViewHolder.addressView.setText(entry.getAddress());
    }

    @Override
    public AssemblyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.assembly_cardview, viewGroup, false);
        return new AssemblyViewHolder(view);
    }

    class AssemblyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView detailsView;
        TextView assemblyView;
        TextView addressView;
        CardView cardView;

        AssemblyViewHolder(View itemView) {
            super(itemView);
            detailsView = itemView.findViewById(R.id.DetailsView);
            assemblyView = itemView.findViewById(R.id.AssemblyView);
            addressView = itemView.findViewById(R.id.AddressView);
            // The cast requires the root view of assembly_cardview to be a CardView; any other
            // root throws ClassCastException here.
            cardView = (CardView)itemView;

            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
