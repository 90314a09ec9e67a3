/*
 * Binds a list of Equation objects to RecyclerView rows inflated from equation_item, showing each
 * one's title and formula text. The list is kept by reference, so changes to it appear once the
 * adapter is notified, and getItemCount reads its current size.
 */
package net.garravex.equationbuilder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class EquationAdapter extends RecyclerView.Adapter<EquationAdapter.MyViewHolder> {
    private List<Equation> equations;

    public EquationAdapter(List<Equation> equationList) {
        this.equations = equationList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.equation_item, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Equation equation = equations.get(position);
        holder.titleTextView.setText(equation.getTitle());
        holder.equationTextView.setText(equation.getEquation());
    }



    @Override
    public int getItemCount() {
        return equations.size();
    }

    /**
     * Finds the two text views once per row view, so each bind only sets their text.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
         final TextView titleTextView;
         final TextView equationTextView;
        MyViewHolder(@NonNull View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.titleTextView);
            equationTextView = itemView.findViewById(R.id.equationTextView);

        }


    }

}
