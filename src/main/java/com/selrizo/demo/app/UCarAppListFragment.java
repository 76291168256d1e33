/*
 * Shows a list of apps as swipeable pages of a fixed grid: setParams splits the incoming list into
 * pages of rows × columns entries, and a ViewPager2 shows one page fragment per page. PagerAdapter
 * keeps one UCarAppListPageFragment per page and pushes each page's sublist to it, and each page
 * fragment hands its list to a RecyclerView adapter that applies it through DiffUtil. setParams
 * may run before or after onCreateView: before, the data is only stored and onCreateView applies
 * it; after, the tab and pager are refreshed at once. A tap on an app travels back through
 * IPackageOnClickListener and becomes a Message sent to the handler given in setParams.
 */
package com.selrizo.demo.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.selrizo.demo.R;
import com.selrizo.demo.UCarPackageInfo;
import com.selrizo.demo.drawable.RoundedDrawable;

import java.util.ArrayList;
import java.util.List;

public class UCarAppListFragment extends Fragment {
    private static final String TAG = "UCarAppListFragment";

    private int mSizeOfRow;
    private int mSizeOfColumn;
    private int mCellHeight;
    private String mProductName;

    private TextView mTab;
    private ViewPager2 mViewPager;
    private PagerAdapter mPagerAdapter;

    private Handler mHandler;

    /**
     * Pages of app entries, each inner list holding at most rows × columns items; kept so
     * onCreateView can build the pager from data set earlier.
     */
    private List<List<UCarPackageInfo>> mPages = new ArrayList<>();

    /**
     * Must be called before any app is tapped, because the click lambda in onCreateView reads
     * mHandler. It must also run before onCreateView for the grid sizes to reach the pages, since
     * PagerAdapter copies them once when it is built.
     */
    public void setParams(Context context, Handler handler, int width, int height, String productName,
            List<UCarPackageInfo> list) {
        mHandler = handler;
        // The tab strip's height is taken off the total so only the grid area is divided into
        // rows. Example: height 720 with a tab height of 80 gives 640, so cells are 640 / 4 = 160
        // tall in portrait.
        int availableHeight = height - context.getResources().getDimensionPixelSize(R.dimen.tab_height);
        // Landscape gives 4 grid columns and 6 rows of cells, portrait 6 columns and 4 rows; a
        // page holds 24 items either way.
        if (width > height) {
            mCellHeight = availableHeight / 6;
            mSizeOfRow = 6;
            mSizeOfColumn = 4;
        } else {
            mCellHeight = availableHeight / 4;
            mSizeOfRow = 4;
            mSizeOfColumn = 6;
        }

        List<List<UCarPackageInfo>> updatePackages = new ArrayList<>();
        int sizeOfPage = mSizeOfRow * mSizeOfColumn;
        for (int i = 0; i < list.size(); i++) {
            // A new page starts each time i reaches a multiple of sizeOfPage. At i = 24 with
            // one page, 24 / 24 = 1 > 0, so a second page is opened.
            if (i / sizeOfPage > (updatePackages.size() - 1)) {
                List<UCarPackageInfo> page = new ArrayList<>();
                page.add(list.get(i));
                updatePackages.add(page);
            } else {
                updatePackages.get(updatePackages.size() - 1).add(list.get(i));
            }
        }

        mProductName = productName;
        // The list is replaced in place, not reassigned, so later reads through mPages see the new
        // pages.
        mPages.clear();
        mPages.addAll(updatePackages);
        // Both views exist only after onCreateView; before that, the stored fields are picked up
        // there instead.
        if (mTab != null && mViewPager != null) {
            mTab.setText(productName);
            // ViewPager2 rejects an offscreen limit below 1, so an empty list skips this call;
            // otherwise every page is kept alive off screen.
            if (!updatePackages.isEmpty()) {
                mViewPager.setOffscreenPageLimit(updatePackages.size());
            }
            mPagerAdapter.updateData(updatePackages);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ucar_app_list, container, false);
        mTab = rootView.findViewById(R.id.tv_remote_apps);
        mViewPager = rootView.findViewById(R.id.vp_app_list);
        mTab.setText(mProductName);
        if (!mPages.isEmpty()) {
            mViewPager.setOffscreenPageLimit(mPages.size());
        }

        // The adapter captures the current cell height and column count, which are applied to
        // every page fragment it creates later. The lambda puts the tapped app's id in arg1 of a
        // message with what = 111.
        mPagerAdapter = new PagerAdapter(mCellHeight, mSizeOfColumn, getChildFragmentManager(), getLifecycle(), appInfo -> {
            Message message = mHandler.obtainMessage();
            message.what = 111;
            message.arg1 = appInfo.getId();
            mHandler.sendMessage(message);
        });
        // Stored pages are loaded before the adapter is attached, so the pager's first layout
        // already has the right page count.
        mPagerAdapter.updateData(mPages);
        mViewPager.setAdapter(mPagerAdapter);
        return rootView;
    }

    /**
     * Owns prebuilt page fragment instances instead of creating them on demand; createFragment
     * only looks them up by position.
     */
    private static class PagerAdapter extends FragmentStateAdapter {
        private final List<UCarAppListPageFragment> mFragments = new ArrayList<>();

        private final int mCellHeight;

        private final int mSizeOfColumn;

        private final IPackageOnClickListener mListener;

        public PagerAdapter(int cellHeight, int sizeOfColumn, FragmentManager fm, Lifecycle lifecycle, IPackageOnClickListener listener) {
            super(fm, lifecycle);
            mCellHeight = cellHeight;
            mSizeOfColumn = sizeOfColumn;
            mListener = listener;
        }

        /**
         * Grows or shrinks the fragment list to match the page count, tells the pager which
         * positions changed, then gives every page its new sublist. Example: 3 old pages and 1 new
         * page removes positions 1 and 2 with notifyItemRangeRemoved(1, 2).
         */
        public void updateData(List<List<UCarPackageInfo>> list) {
            int oldSize = mFragments.size();
            int newSize = list.size();
            if (oldSize != newSize) {
                if (oldSize > newSize) {
                    // Clearing the subList view drops the trailing fragments from mFragments
                    // itself.
                    mFragments.subList(newSize, oldSize).clear();
                    notifyItemRangeRemoved(newSize, oldSize - newSize);
                } else {
                    for (int i = 0; i < newSize - oldSize; i++) {
                        UCarAppListPageFragment fragment = new UCarAppListPageFragment();
                        // New page fragments get their grid settings here, before they are
                        // attached, because their onCreateView reads them.
                        fragment.setParams(mCellHeight, mSizeOfColumn, mListener);
                        mFragments.add(fragment);
                    }
                    notifyItemRangeInserted(oldSize, newSize - oldSize);
                }
            }
            // Pages that were kept are refreshed too, since their contents may have moved between
            // pages.
            for (int i = 0; i < newSize; i++) {
                mFragments.get(i).updateData(list.get(i));
            }
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getItemCount() {
            return mFragments.size();
        }
    }

    public static class UCarAppListPageFragment extends Fragment {
        private static final String TAG = "UCarAppListPageFragment";
        private RecyclerView mRecyclerView;
        private int mCellHeight;
        private int mSizeOfColumn;

        private List<UCarPackageInfo> mList = new ArrayList<>();

        private AppListAdapter mAppListAdapter;

        private IPackageOnClickListener mListener;

        /**
         * Must run before onCreateView, which builds the grid with mSizeOfColumn and passes
         * mCellHeight and mListener to the list adapter.
         */
        public void setParams(int cellHeight, int sizeOfColumn, IPackageOnClickListener listener) {
            mSizeOfColumn = sizeOfColumn;
            mCellHeight = cellHeight;
            mListener = listener;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_ucar_app_list_page, container, false);
            mRecyclerView = rootView.findViewById(R.id.rv_app_list_page);
            mRecyclerView.setLayoutManager(new GridLayoutManager(rootView.getContext(), mSizeOfColumn));
            mAppListAdapter = new AppListAdapter(inflater, mCellHeight, mListener);
            mRecyclerView.setAdapter(mAppListAdapter);
            // Applies any list stored by updateData while no view existed.
            mAppListAdapter.updateData(mList);
            return rootView;
        }

        /**
         * Before onCreateView the list is only stored; afterwards it is also pushed to the adapter
         * so the grid updates.
         */
        public void updateData(List<UCarPackageInfo> list) {
            if (mAppListAdapter == null) {
                mList = list;
            } else {
                mList = list;
                mAppListAdapter.updateData(list);
            }
        }

        private static final class AppListAdapter extends RecyclerView.Adapter<ViewHolder> {
            private final List<UCarPackageInfo> mList = new ArrayList<>();
            private final LayoutInflater mLayoutInflater;
            private final int mCellHeight;
            private final IPackageOnClickListener mListener;

            public AppListAdapter(LayoutInflater layoutInflater, int cellHeight, IPackageOnClickListener listener) {
                mLayoutInflater = layoutInflater;
                mCellHeight = cellHeight;
                mListener = listener;
            }

            /**
             * The diff is computed against the old contents before mList is replaced, with move
             * detection on, so the RecyclerView receives precise insert, remove, move and change
             * events.
             */
            public void updateData(List<UCarPackageInfo> list) {
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallback(mList, list), true);
                mList.clear();
                mList.addAll(list);
                diffResult.dispatchUpdatesTo(this);
            }

            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View itemView = mLayoutInflater.inflate(R.layout.layout_item_app_list, parent, false);
                // Every cell gets the fixed height from setParams, while its width is the grid
                // column's full width.
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mCellHeight));
                return new ViewHolder(itemView, mCellHeight);
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                UCarPackageInfo packageInfo = mList.get(position);
                // The listener captures the entry bound at this moment and is replaced on each
                // rebind, so a recycled view reports its current app.
                holder.itemView.setOnClickListener(v -> mListener.onClick(packageInfo));
                holder.updateData(packageInfo);
            }

            @Override
            public int getItemCount() {
                return mList.size();
            }
        }

        private static final class ViewHolder extends RecyclerView.ViewHolder {
            private static final float CORNER_RADIUS_FACTOR = 4.0f;
            private final int mCellHeight;
            private final ImageView mAppLogo;
            private final TextView mAppName;
            public ViewHolder(@NonNull View itemView, int cellHeight) {
                super(itemView);
                mCellHeight = cellHeight;
                mAppLogo = itemView.findViewById(R.id.iv_app_logo);
                mAppName = itemView.findViewById(R.id.tv_app_name);
            }

            /**
             * With an icon, the value passed to RoundedDrawable works out to the icon height
             * divided by CORNER_RADIUS_FACTOR. Example: cell 160 and icon height 96 give 160 / 4 ×
             * (96 / 160) = 40 × 0.6 = 24.
             */
            private void updateData(UCarPackageInfo info) {
                mAppName.setText(info.getName());
                if (info.getIcon() != null) {
                    RoundedDrawable roundedDrawable = new RoundedDrawable(mAppLogo.getResources(), info.getIcon(),
                            mCellHeight / CORNER_RADIUS_FACTOR * (info.getIcon().getHeight() * 1.0f / mCellHeight));
                    mAppLogo.setImageDrawable(roundedDrawable);
                } else {
                    // A missing icon clears the image, so a recycled cell does not keep the
                    // previous app's logo.
                    mAppLogo.setImageDrawable(null);
                }
            }
        }

        /**
         * Both lists are copied when the callback is built, so clearing and refilling the
         * adapter's list afterwards does not change the diff.
         */
        private static final class DiffCallback extends DiffUtil.Callback {
            private final List<UCarPackageInfo> mOldList = new ArrayList<>();
            private final List<UCarPackageInfo> mNewList = new ArrayList<>();

            public DiffCallback(List<UCarPackageInfo> oldList, List<UCarPackageInfo> newList) {
                mOldList.addAll(oldList);
                mNewList.addAll(newList);
            }

            @Override
            public int getOldListSize() {
                return mOldList.size();
            }

            @Override
            public int getNewListSize() {
                return mNewList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return mOldList.get(oldItemPosition).isSame(mNewList.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                // When isSameIcon returns false, DiffUtil reports the item as changed and the cell
                // is bound again.
                return mOldList.get(oldItemPosition).isSameIcon(mNewList.get(newItemPosition));
            }
        }
    }

    public interface IPackageOnClickListener {
        void onClick(UCarPackageInfo appInfo);
    }
}
