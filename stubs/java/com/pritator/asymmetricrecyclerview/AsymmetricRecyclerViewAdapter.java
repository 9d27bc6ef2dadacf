// Stand-in for the asymmetric grid library's AsymmetricRecyclerViewAdapter (see AsymmetricItem).
// It wraps the app's AGVRecyclerViewAdapter and turns its cells into rows of the
// AsymmetricRecyclerView: cells are placed in order, each at the first free place of a block of
// grid rows where its column and row span fit; a block is as tall as its tallest cell, and a new
// block starts when the next cell no longer fits. Each cell is the wrapped adapter's own view
// holder, created and bound by that adapter. The type parameter is not used.
package com.pritator.asymmetricrecyclerview;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AsymmetricRecyclerViewAdapter<T> extends RecyclerView.Adapter<AsymmetricRecyclerViewAdapter.RowHolder> {

    private final AsymmetricRecyclerView recyclerView;
    private final AGVRecyclerViewAdapter<?> wrappedAdapter;
    private final List<Block> blocks = new ArrayList<>();
    /** Cell view holders not in a row at the moment, by view type. */
    private final SparseArray<List<RecyclerView.ViewHolder>> spareCells = new SparseArray<>();

    /**
     * The context argument is never read here; the library passes it on to the helper that builds
     * its row layouts.
     */
    public AsymmetricRecyclerViewAdapter(Context context, AsymmetricRecyclerView recyclerView,
                                         AGVRecyclerViewAdapter<?> wrappedAdapter) {
        this.recyclerView = recyclerView;
        this.wrappedAdapter = wrappedAdapter;
        buildBlocks();
        // Every change, including ranged inserts, removals and moves, rebuilds all blocks and
        // rebinds every row, while the library's observer overrides only onChanged.
        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                buildBlocks();
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return blocks.size();
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RowLayout row = new RowLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        recycleCells(holder);
        Block block = blocks.get(position);
        RowLayout row = (RowLayout) holder.itemView;
        row.columns = block.columns;
        row.rows = block.rows;
        for (Cell cell : block.cells) {
            RecyclerView.ViewHolder cellHolder = cellHolder(row, wrappedAdapter.getItemViewType(cell.position));
            bind(wrappedAdapter, cellHolder, cell.position);
            row.addView(cellHolder.itemView, new CellParams(cell));
            holder.cellHolders.add(cellHolder);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RowHolder holder) {
        recycleCells(holder);
    }

    @SuppressWarnings("unchecked")
    private static <VH extends RecyclerView.ViewHolder> void bind(AGVRecyclerViewAdapter<VH> adapter,
                                                                 RecyclerView.ViewHolder holder, int position) {
        adapter.bindViewHolder((VH) holder, position);
    }

    private RecyclerView.ViewHolder cellHolder(ViewGroup row, int viewType) {
        List<RecyclerView.ViewHolder> spare = spareCells.get(viewType);
        if (spare != null && !spare.isEmpty()) {
            return spare.remove(spare.size() - 1);
        }
        return wrappedAdapter.createViewHolder(row, viewType);
    }

    private void recycleCells(RowHolder holder) {
        ((ViewGroup) holder.itemView).removeAllViews();
        for (RecyclerView.ViewHolder cellHolder : holder.cellHolders) {
            List<RecyclerView.ViewHolder> spare = spareCells.get(cellHolder.getItemViewType());
            if (spare == null) {
                spare = new ArrayList<>();
                spareCells.put(cellHolder.getItemViewType(), spare);
            }
            spare.add(cellHolder);
        }
        holder.cellHolders.clear();
    }

    private void buildBlocks() {
        blocks.clear();
        int columns = Math.max(1, recyclerView.getRequestedColumnCount());
        Block block = null;
        for (int position = 0; position < wrappedAdapter.getItemCount(); position++) {
            AsymmetricItem item = wrappedAdapter.getItem(position);
            int columnSpan = Math.max(1, Math.min(columns, item.getColumnSpan()));
            int rowSpan = Math.max(1, item.getRowSpan());
            if (block == null || !block.place(position, columnSpan, rowSpan)) {
                block = new Block(columns, rowSpan);
                block.place(position, columnSpan, rowSpan);
                blocks.add(block);
            }
        }
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        final List<RecyclerView.ViewHolder> cellHolders = new ArrayList<>();

        RowHolder(View itemView) {
            super(itemView);
        }
    }

    /** One cell of a block: the wrapped adapter position and where it sits. */
    private static class Cell {
        final int position;
        final int column;
        final int row;
        final int columnSpan;
        final int rowSpan;

        Cell(int position, int column, int row, int columnSpan, int rowSpan) {
            this.position = position;
            this.column = column;
            this.row = row;
            this.columnSpan = columnSpan;
            this.rowSpan = rowSpan;
        }
    }

    /** A few grid rows, filled cell by cell; one row of the RecyclerView. */
    private static class Block {
        final int columns;
        int rows;
        final List<Cell> cells = new ArrayList<>();
        final List<boolean[]> taken = new ArrayList<>();

        Block(int columns, int rows) {
            this.columns = columns;
            this.rows = rows;
        }

        /** Puts the cell at the first free place, growing to its row span; false when it does not fit. */
        boolean place(int position, int columnSpan, int rowSpan) {
            int height = Math.max(rows, rowSpan);
            for (int row = 0; row + rowSpan <= height; row++) {
                for (int column = 0; column + columnSpan <= columns; column++) {
                    if (free(column, row, columnSpan, rowSpan)) {
                        rows = height;
                        for (int r = row; r < row + rowSpan; r++) {
                            for (int c = column; c < column + columnSpan; c++) {
                                takenRow(r)[c] = true;
                            }
                        }
                        cells.add(new Cell(position, column, row, columnSpan, rowSpan));
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean free(int column, int row, int columnSpan, int rowSpan) {
            for (int r = row; r < row + rowSpan; r++) {
                for (int c = column; c < column + columnSpan; c++) {
                    if (r < taken.size() && taken.get(r)[c]) {
                        return false;
                    }
                }
            }
            return true;
        }

        private boolean[] takenRow(int row) {
            while (taken.size() <= row) {
                taken.add(new boolean[columns]);
            }
            return taken.get(row);
        }
    }

    private static class CellParams extends ViewGroup.LayoutParams {
        final Cell cell;

        CellParams(Cell cell) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cell = cell;
        }
    }

    /** Lays its cells out on a grid of square columns filling its width. */
    private static class RowLayout extends ViewGroup {
        int columns = 1;
        int rows = 1;

        RowLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            float unit = (float) width / columns;
            for (int i = 0; i < getChildCount(); i++) {
                Cell cell = ((CellParams) getChildAt(i).getLayoutParams()).cell;
                getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(Math.round(cell.columnSpan * unit), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.round(cell.rowSpan * unit), MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, Math.round(rows * unit));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            float unit = (float) (r - l) / columns;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Cell cell = ((CellParams) child.getLayoutParams()).cell;
                int left = Math.round(cell.column * unit);
                int top = Math.round(cell.row * unit);
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }
}
