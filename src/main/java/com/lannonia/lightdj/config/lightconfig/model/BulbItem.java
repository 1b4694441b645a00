/*
 * Shows one light as a draggable row in a flexible-adapter list, with a checkbox that marks
 * whether the light is selected. Binding fills the title and subtitle, highlighting filter
 * matches, and stores the holder and Context in the item. The checkbox listener needs both, so a
 * toggle only works after the row has been bound. A toggle goes through the light service: it may
 * first ask to clear entertainment groups or warn about the Hue light limit. Then it records the
 * selection, saves the light array, rebuilds the config database and replaces the adapter's data.
 * Tapping the row stops playback on a background thread and then flashes the light.
 */
package com.lannonia.lightdj.config.lightconfig.model;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.MBLight;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.PlayService;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.config.utils.Utils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.AnimatorHelper;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.flexibleadapter.utils.DrawableUtils;
import eu.davidea.flexibleadapter.utils.FlexibleUtils;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.Serializable;
import java.util.List;

public class BulbItem extends AbstractItem<BulbItem.BulbViewHolder> implements ISectionable<BulbItem.BulbViewHolder, HeaderItem>, IFilterable<String>, Serializable {

    /**
     * Section header that groups this row; it is set by the constructor and can be replaced
     * through setHeader.
     */
    HeaderItem header;
    MBLight light;
    /**
     * Context from the latest bind; the checkbox dialogs and the preferences lookup use it, so it
     * is null until the first bind.
     */
    Context mContext;

    /**
     * Holder from the latest bind; the listener reads the handle and checkbox through it, and its
     * refreshList pushes rebuilt data to the adapter.
     */
    BulbViewHolder mHolder;
    /**
     * Light service that records selection, saves the light array, rebuilds the config database
     * and supplies the list the adapter is refreshed with.
     */
    MBLightService ls;

    /**
     * Starts draggable and never swipeable; a bind with a checkbox then narrows dragging to the
     * light's selected state.
     */
    private BulbItem(String id) {
        super(id);
        setDraggable(true);
        setSwipeable(false);
    }

    public BulbItem(String id, MBLight bulb, HeaderItem header, MBLightService ls) {
        this(id);
        this.light = bulb;
        this.header = header;
        this.ls = ls;
    }

    public MBLight getLight() {
        return light;
    }

    public void setLight(MBLight light) {
        this.light = light;
    }

    @NonNull
    @Override
    public HeaderItem getHeader() {
        return header;
    }

    @Override
    public void setHeader(HeaderItem header) {
        this.header = header;
    }

    @Override
    public BulbViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new BulbViewHolder(view, adapter);
    }

    /**
     * When payloads is empty this is a full bind, so the background is rebuilt. With a filter
     * active, the text is drawn highlighted. The checkbox, handle and holder.light are set on
     * every bind.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, BulbViewHolder holder, int position, List<Object> payloads) {
        Context context = holder.itemView.getContext();

        // Kept because the checkbox listener fires outside bind and still needs these row views
        // and a Context for its dialogs.
        this.mHolder = holder;
        this.mContext = context;

        // Set the selectable background on a full bind
        if (payloads.size() == 0) {
            Drawable background = DrawableUtils.getSelectableBackgroundCompat(
                    Color.BLACK, ResourcesCompat.getColor(context.getResources(), R.color.grey_900, null),
                    DrawableUtils.getColorControlHighlight(context));
            DrawableUtils.setBackgroundCompat(holder.itemView, background);
            DrawableUtils.setBackgroundCompat(holder.frontView, background);
        }

        if (adapter.hasFilter()) {
            String filter = adapter.getFilter(String.class);
            FlexibleUtils.highlightWords(holder.mTitle, getName(), filter);
            FlexibleUtils.highlightWords(holder.mSubtitle, getSubtitle(), filter);
        } else {
            holder.mTitle.setText(getName());
            holder.mSubtitle.setText(getSubtitle());
        }

        // Gives the holder's click handler the light to flash for this row.
        holder.light = this.getLight();

        // Bind checkbox
        if (holder.bulbEnabledBox != null) {
            boolean isSelected = light.isSelected();
            // The listener is detached while the box is set from the model; otherwise setChecked
            // would fire it whenever the recycled box held the other state, re-saving the
            // selection and possibly opening a dialog.
            holder.bulbEnabledBox.setOnCheckedChangeListener(null);
            holder.bulbEnabledBox.setChecked(isSelected);
            holder.bulbEnabledBox.setOnCheckedChangeListener(changeListener);

            // Dragging follows selection; INVISIBLE rather than GONE keeps the handle's layout
            // space, so selected and unselected rows stay aligned.
            setDraggable(isSelected);
            if (isSelected) {
                holder.mHandleView.setVisibility(View.VISIBLE);
            } else {
                holder.mHandleView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean filter(String constraint) {
        // Splits on runs of commas and spaces, e.g. "desk, lamp" gives ["desk", "lamp"], and
        // matches if any term occurs in the lowercased name. Terms are compared as given. A
        // leading separator yields an empty first term, which every name contains.
        String[] terms = constraint.split("([, ]+)");
        for (String term : terms) {
            if (getName().toLowerCase().contains(term)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return "BulbItem[" + super.toString() + "]";
    }

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_bulb_item;
    }

    /**
     * Handles a user toggle in one of three ways. If entertainment groups are selected, it asks to
     * clear them first. If the box is being checked with the warning enabled and Hue connected,
     * and the sorted array already holds 10 or more lights, it shows the legacy-effects warning.
     * Otherwise it applies the change at once. Each path that applies the change saves the light
     * array, rebuilds the database and refreshes the adapter, in that order.
     */
    private final CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // Nothing to update; the box stays as the user left it.
            if (light == null) {
                return;
            }

            final LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(mContext);
            final boolean shouldShowHueLimitWarning = prefs.getShouldShowHueLimitWarning();


            // Check for ent areas, and if found ask to delete
            if (ls.getSelectedEntGroups(false).size() > 0) {
                new AlertDialog.Builder(mContext, R.style.AlertDialogStyle)
                        .setTitle("Clear Entertainment Areas?")
                        .setMessage("Entertainment areas are incompatible with ordered lights. Would you like to clear the entertainment areas?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Groups are cleared before the selection changes; the group save
                                // from the list and the light array save follow it.
                                ls.clearSavedEntGroups();

                                ls.setLightSelected(light, isChecked);
                                setDraggable(isChecked);

                                if (isChecked) {
                                    mHolder.mHandleView.setVisibility(View.VISIBLE);
                                } else {
                                    mHolder.mHandleView.setVisibility(View.INVISIBLE);
                                }


                                ls.updateSavedEntGroupsFromList();
                                ls.updateSavedLightArray();
                                // The database is rebuilt before getDatabaseList is read, so the
                                // list handed to the adapter includes this change.
                                ls.createLightConfigDatabase();
                                mHolder.refreshList(ls.getDatabaseList());
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Disable/reset checkbox
                                mHolder.bulbEnabledBox.setOnCheckedChangeListener(null);
                                // The box already shows the user's new state; setting !isChecked
                                // with the listener detached undoes it without re-entering this
                                // handler.
                                mHolder.bulbEnabledBox.setChecked(!isChecked);
                                mHolder.bulbEnabledBox.setOnCheckedChangeListener(changeListener);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a tap outside answers No.
                                mHolder.bulbEnabledBox.setOnCheckedChangeListener(null);
                                mHolder.bulbEnabledBox.setChecked(!isChecked);
                                mHolder.bulbEnabledBox.setOnCheckedChangeListener(changeListener);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else if (isChecked && shouldShowHueLimitWarning && ls.isHueConnected() && ls.getSortedLightArray(false).size() >= 10) {
                // Warn if using Hue and 10 or more lights
                new AlertDialog.Builder(mContext, R.style.AlertDialogStyle)
                        .setTitle("Legacy Hue Effects")
                        .setMessage("Selecting ordered lights requires using the legacy Hue effects. These effects may perform poorly with groups of more than 10 lights or at high tempo. Using an Entertainment Area is highly recommended.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Passes true directly, since this branch is only reached when the box
                            // was checked.
                            public void onClick(DialogInterface dialog, int which) {
                                // Set selected
                                ls.setLightSelected(light, true);
                                // Update draggable
                                setDraggable(true);
                                mHolder.mHandleView.setVisibility(View.VISIBLE);
                                ls.updateSavedLightArray();
                                ls.createLightConfigDatabase();
                                // As in the other paths, the array is saved and the database
                                // rebuilt before the refreshed list is read.
                                mHolder.refreshList(ls.getDatabaseList());
                            }
                        })
                        .setNeutralButton("Don't remind me", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set selected
                                ls.setLightSelected(light, true);
                                // Update draggable
                                setDraggable(true);
                                mHolder.mHandleView.setVisibility(View.VISIBLE);
                                ls.updateSavedLightArray();
                                ls.createLightConfigDatabase();
                                mHolder.refreshList(ls.getDatabaseList());
                                // Stored after the change is applied, so later qualifying toggles
                                // skip this dialog and take the direct path.
                                prefs.setShouldShowHueLimitWarning(false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Disable/reset checkbox
                                mHolder.bulbEnabledBox.setOnCheckedChangeListener(null);
                                // False restores the prior state, because this dialog only opens
                                // for a check.
                                mHolder.bulbEnabledBox.setChecked(false);
                                mHolder.bulbEnabledBox.setOnCheckedChangeListener(changeListener);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a tap outside answers Cancel.
                                mHolder.bulbEnabledBox.setOnCheckedChangeListener(null);
                                mHolder.bulbEnabledBox.setChecked(false);
                                mHolder.bulbEnabledBox.setOnCheckedChangeListener(changeListener);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                // No dialog is needed: the selection is applied, the handle follows it, and the
                // saved array, database and adapter data are refreshed in order.
                ls.setLightSelected(light, isChecked);
                setDraggable(isChecked);

                if (isChecked) {
                    mHolder.mHandleView.setVisibility(View.VISIBLE);
                } else {
                    mHolder.mHandleView.setVisibility(View.INVISIBLE);
                }

                ls.updateSavedLightArray();
                ls.createLightConfigDatabase();
                mHolder.refreshList(ls.getDatabaseList());
            }
        }
    };

    /**
     * Holds the row views. The light field is set on every bind and is what a tap identifies.
     */
    static final class BulbViewHolder extends FlexibleViewHolder {
        Context mContext;
        TextView mTitle;
        TextView mSubtitle;
        View frontView;
        View rearLeftView;
        View rearRightView;
        ImageView mHandleView;
        CheckBox bulbEnabledBox;
        MBLight light;

        /**
         * True when the last release ended a swipe, as recorded by onItemReleased.
         */
        boolean swiped = false;

        BulbViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mContext = view.getContext();
            mTitle = view.findViewById(R.id.title);
            mSubtitle = view.findViewById(R.id.subtitle);
            this.bulbEnabledBox = view.findViewById(R.id.bulbEnabledBox);
            mHandleView = view.findViewById(R.id.row_handle);
            // Goes through the override below, which hides the handle and skips registering it
            // when handle dragging is off in the adapter.
            setDragHandleView(mHandleView);
            frontView = view.findViewById(R.id.front_view);
            rearLeftView = view.findViewById(R.id.rear_left_view);
            rearRightView = view.findViewById(R.id.rear_right_view);
        }

        /**
         * Replaces the adapter's whole data set with the given list; the true argument asks
         * FlexibleAdapter to animate the change.
         */
        protected void refreshList(@NonNull List<AbstractFlexibleItem> itemList) {
            mAdapter.updateDataSet(itemList, true);
        }

        @Override
        protected void setDragHandleView(@NonNull View view) {
            // With handle dragging off, the handle is only made INVISIBLE, keeping its space, and
            // is not registered as a drag handle.
            if (mAdapter.isHandleDragEnabled()) {
                view.setVisibility(View.VISIBLE);
                super.setDragHandleView(view);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            // Stop playback, then flash the light so the user can identify it
            new Thread(new Runnable() {
                public void run() {
                    LightDJApplication ldjApp = (LightDJApplication) mContext.getApplicationContext();
                    final PlayService ps = ldjApp.getPlayService();
                    // Each service is looked up through the application and skipped if it is null,
                    // so a tap with no play service still flashes the light.
                    if (ps != null) {
                        ps.stopEverything(true);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only logged; identification still goes ahead.
                        Log.v("BulbItem", "Couldn't sleep");
                    }
                    final MBLightService ls = ldjApp.getLightService();
                    if (ls != null) {
                        ls.identifyLight(light);
                    }
                }
            }).start();

            super.onClick(view);
        }

        @Override
        public boolean onLongClick(View view) {
            return super.onLongClick(view);
        }

        @Override
        protected boolean shouldActivateViewWhileSwiping() {
            return false;
        }

        @Override
        protected boolean shouldAddSelectionInActionMode() {
            return false;
        }

        @Override
        public void toggleActivation() {
            super.toggleActivation();
        }

        @Override
        public float getActivationElevation() {
            // 4 dp converted to pixels for the current display, e.g. 8 px at density 2.0.
            return Utils.dpToPx(itemView.getContext(), 4f);
        }

        @Override
        public View getFrontView() {
            return frontView;
        }

        @Override
        public View getRearLeftView() {
            return rearLeftView;
        }

        @Override
        public View getRearRightView() {
            return rearRightView;
        }

        @Override
        public void scrollAnimators(@NonNull List<Animator> animators, int position, boolean isForward) {
            RecyclerView.LayoutManager lm = mAdapter.getRecyclerView().getLayoutManager();
            // In a grid, odd positions slide in from the right and even ones from the left, e.g.
            // position 3 from the right and position 4 from the left. In a linear list, selected
            // rows come from the right and the others from the left.
            if (lm instanceof GridLayoutManager || lm instanceof StaggeredGridLayoutManager) {
                if (position % 2 != 0) {
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                } else {
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                }
            } else {
                if (mAdapter.isSelected(position)) {
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                } else {
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                }
            }
        }

        @Override
        public void onItemReleased(int position) {
            // Reads the action state before delegating to the library's release handling.
            swiped = mActionState == ItemTouchHelper.ACTION_STATE_SWIPE;
            super.onItemReleased(position);
        }
    }
}
