/*
 * Binds a list of ProjectRecord rows to a RecyclerView, showing each project's name and a size
 * line built from its column and row counts. One shared click listener is set on every row view.
 * Each holder stores itself as its view's tag, so that listener can get from the clicked view back
 * to its holder and its position.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Lists the projects by name and size. Each row carries the click listener and has its
 * ViewHolder as its tag, so the listener can ask for the row's position.
 */
public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ProjectHolder> {

    static class ProjectHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView size;

        ProjectHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(IdRes.projectRowName);
            size = itemView.findViewById(IdRes.projectRowSize);
            // Stores the holder on its view so that a click listener, which receives only the
            // view, can reach the holder.
            itemView.setTag(this);
        }
    }

    private final Context context;
    private final List<ProjectRecord> projects;
    private View.OnClickListener onItemClickListener;

    public GridAdapter(Context context, List<ProjectRecord> projects) {
        this.context = context;
        this.projects = projects;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        onItemClickListener = listener;
        // Rebinds the rows already on screen so they pick up the new listener, because the
        // listener is set only in onBindViewHolder.
        notifyDataSetChanged();
    }

    @Override
    public ProjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProjectHolder(LayoutInflater.from(context).inflate(LayoutRes.item_project, parent, false));
    }

    @Override
    public void onBindViewHolder(ProjectHolder holder, int position) {
        ProjectRecord project = projects.get(position);
        holder.name.setText(project.name);
        // The size string resource is formatted with the column count first and the row count
        // second.
        holder.size.setText(context.getString(StringRes.project_size, project.columns, project.rows));
        holder.itemView.setOnClickListener(onItemClickListener);
    }

    @Override
    public int getItemCount() {
        return projects.size();
    }
}
