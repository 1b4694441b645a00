/*
 * Represents one effect of a Scene Maker playlist as a row in a FlexibleAdapter list.
 * bindViewHolder reads the global view mode from Content and lays out the row for it: the delete
 * and add buttons, the beat counter, the effect icon, the colour buttons or palette strip, and a
 * warning when the light service cannot play the effect. Every listener casts the row's context to
 * SceneMakerConfigActivity and forwards to it, so the list must live in that activity. A tap on
 * the row goes through the holder's onClick, which checks the lights and then starts or stops
 * playback through PlayService. The holder keeps its own reference to the effect, which bind
 * refreshes, because holders are recycled between items.
 */
package com.lannonia.lightdj.config.scenemaker.model;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.lannonia.lightdj.BuildConfig;
import com.lannonia.lightdj.Content;
import com.lannonia.lightdj.DrawingHelpers;
import com.lannonia.lightdj.Effect;
import com.lannonia.lightdj.ElegantNumberButton;
import com.lannonia.lightdj.HSBColor;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.PlayService;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.SMPlaylist;
import com.lannonia.lightdj.SMPlaylistOptions;
import com.lannonia.lightdj.SceneMakerViewMode;
import com.lannonia.lightdj.config.scenemaker.SceneMakerConfigActivity;
import com.lannonia.lightdj.config.utils.Utils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.AnimatorHelper;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.flexibleadapter.utils.DrawableUtils;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A single effect row of a Scene Maker playlist.
 */
public class SceneMakerItem extends AbstractItem<SceneMakerItem.SceneMakerViewHolder>
        implements ISectionable<SceneMakerItem.SceneMakerViewHolder, HeaderItem>, IFilterable<String>, Serializable {

	SMPlaylist playlist;
    /**
     * Effect shown by this row. When it is null, bindViewHolder applies only the mode-dependent
     * layout and leaves the icon, name, colours and listeners as they were.
     */
    Effect effect;

    /**
     * Overwritten on every bind, so these hold the most recently bound holder and its context. A
     * recycled holder may later be bound to a different item.
     */
    SceneMakerViewHolder mHolder;

    /**
     * Taken from the application context on each bind, to reach the light and play services.
     */
    LightDJApplication application;
    Context mContext;

    /**
     * Section header returned for ISectionable grouping; setHeader can replace it after
     * construction.
     */
    HeaderItem header;
    /**
     * Kept per item so that a repeated add tap cancels the previous toast before showing a new
     * one, instead of queueing them.
     */
    private Toast effectAddedToast;

    /* Constructors */

	private SceneMakerItem(String id) {
		// Every item starts draggable and not swipeable. bindViewHolder turns dragging off again
		// in ADD mode.
		super(id);
		setDraggable(true);
		setSwipeable(false);
	}

	public SceneMakerItem(String id, SMPlaylist pl, Effect eff, HeaderItem header) {
		// Delegates to the private constructor so the drag and swipe flags are always set before
		// the fields.
		this(id);
        effect = eff;
        playlist = pl;
        this.header = header;
	}

    /* PROPERTY accessor methods*/

    @Override
    public HeaderItem getHeader() {
        return header;
    }

    @Override
    public void setHeader(HeaderItem header) {
        this.header = header;
    }

    /* CELL implementation methods */


    @Override
    public int getLayoutRes() {
        // The adapter inflates this layout, and the holder constructor looks up its view ids in
        // it, so both must agree.
        return R.layout.recycler_scenemaker_item;
    }

    @Override
    public SceneMakerViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // Called by the adapter for each new view. The holder caches its view lookups, and
        // bindViewHolder fills them later.
        return new SceneMakerViewHolder(view, adapter);
    }

    /**
     * Binds the effect of this item to the row views according to the current view mode.
     *
     * @param adapter the adapter
     * @param holder the holder
     * @param position the position
     * @param payloads the payloads
     */
    @Override
    public void bindViewHolder(final FlexibleAdapter<IFlexible> adapter,
                               final SceneMakerViewHolder holder,
                               int position, List<Object> payloads) {
        // This context is cast to SceneMakerConfigActivity in every listener below.
        final Context cntxt = holder.itemView.getContext();
        mHolder = holder;
        mContext = cntxt;

        application = (LightDJApplication)cntxt.getApplicationContext();

        // Non-empty payloads mean a partial update, so the background drawable is rebuilt only on
        // a full bind. The pressed colour equals the background, which leaves the ripple as the
        // only touch feedback.
        if (payloads.size() == 0) {
            int backgroundColor = ContextCompat.getColor(cntxt, R.color.ldjDarkBlueDarker);
            int pressedColor = backgroundColor;
            int rippleColor = ContextCompat.getColor(cntxt, R.color.ldjDarkBlueLighter);

            Drawable background = DrawableUtils.getSelectableBackgroundCompat(
                    backgroundColor, pressedColor, rippleColor);
            DrawableUtils.setBackgroundCompat(holder.itemView, background);
            DrawableUtils.setBackgroundCompat(holder.frontView, background);
        }

        // Must be reassigned on every bind because the holder is recycled; otherwise a tap would
        // act on the effect of an earlier item.
        holder.effect = effect;                 // needed by the OnClick handlers
        // Local final copy so the anonymous listeners below capture this item's effect rather than
        // reading the field later.
        final Effect effect = this.effect;

        // The mode is global, so every row binds with the same mode, and a mode change only shows
        // after the rows are bound again.
        SceneMakerViewMode mode = Content.getViewMode();
        switch (mode)
        {
            case PLAY:
                setDraggable(true);
                holder.deleteView.setVisibility(View.GONE);
                // A width of zero collapses the add button in every mode except ADD, which widens
                // it to 50dp.
                holder.addView.getLayoutParams().width = 0;
                holder.beatCounter.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout
                        .LayoutParams)holder.effectNameView.getLayoutParams();
                // addRule replaces the START_OF anchor already on these reused params. Each mode
                // sets it again because EDIT_DURATION moves the anchor to the beat counter, and a
                // recycled view would otherwise keep that anchor.
                params.addRule(RelativeLayout.START_OF, holder.c2ImageView.getId());
                holder.effectNameView.setLayoutParams(params);
                break;

            case EDIT:
                setDraggable(true);
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.addView.getLayoutParams().width = 0;
                holder.beatCounter.setVisibility(View.GONE);
                params = (RelativeLayout.LayoutParams)holder.effectNameView.getLayoutParams();
                params.addRule(RelativeLayout.START_OF, holder.c2ImageView.getId());
                holder.effectNameView.setLayoutParams(params);
                break;

            case EDIT_DURATION:
                setDraggable(true);
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.addView.getLayoutParams().width = 0;
                holder.beatCounter.setVisibility(View.VISIBLE);
                holder.beatCounter.setEffect(effect);
                int beatCount = effect.getBeatCount();
                int minBeatCount = effect.getMinBeatCount();
                // The counter runs from the effect's minimum up to 256, with the step set to that
                // minimum. For example, a minimum of 4 starts the range at 4 and uses a step of 4.
                holder.beatCounter.setRange(minBeatCount, 256);
                holder.beatCounter.setStepInterval(minBeatCount);
                // The value is set before the listener is replaced. The new listener captures this
                // item's effect, not the one from the holder's previous binding.
                holder.beatCounter.setNumber(beatCount, false);
                holder.beatCounter.setOnValueChangeListener(new ElegantNumberButton.OnValueChangeListener() {
                    @Override
                    public void onValueChange(ElegantNumberButton view, int oldValue, int newValue) {
                        ((SceneMakerConfigActivity)cntxt).setBeatCount(effect, newValue);
                    }
                });

                params = (RelativeLayout.LayoutParams)holder.effectNameView.getLayoutParams();
                params.addRule(RelativeLayout.START_OF, holder.beatCounter.getId());
                holder.effectNameView.setLayoutParams(params);
                break;

            case ADD:
                // Rows in ADD mode cannot be dragged; they only offer the add button.
                setDraggable(false);
                holder.deleteView.setVisibility(View.GONE);
                // 50dp converted to pixels for the add button's width.
                final int dp50 = Utils.dpToPx(50);
                holder.addView.getLayoutParams().width = dp50;
                holder.beatCounter.setVisibility(View.GONE);
                params = (RelativeLayout.LayoutParams)holder.effectNameView.getLayoutParams();
                params.addRule(RelativeLayout.START_OF, holder.c2ImageView.getId());
                holder.effectNameView.setLayoutParams(params);
                break;

            default:
                break;
        }

        if (effect != null) {
            final String effName = effect.getEffectName();
            final String imageBase = effect.getImageBase();
            final HSBColor c1 = effect.getPrimaryColor();
            final HSBColor c2 = effect.getSecondaryColor();

            // Resolves the icon's drawable resource from the effect's image base name.
            final int resId = DrawingHelpers.getImageId(mContext, imageBase);

            // 50dp in pixels; at a display density of 3.0 this is 150 px. That value is passed as
            // the requested width and height when decoding the icon bitmap.
            final int h50 = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 50, cntxt.getResources().getDisplayMetrics()));

            Bitmap bm = DrawingHelpers.decodeSampledBitmapFromResource(
                    cntxt.getResources(), resId, h50, h50);
            holder.iconImageView.setImageBitmap(bm);

            MBLightService lightService = application.getLightService();
            // Stays false when there is no light service, so the warning shows in that case too.
            boolean canPlay = false;
            if (lightService != null)
                canPlay = lightService.canPlayEffect(effect);

            // change the icon background color based on the current live effect
            PlayService playService = application.getPlayService();
            if (playService != null) {
                Effect playingEffect = playService.getPlayingSMEffect();
                // A bordered background marks the row whose effect instance matches the effect
                // PlayService is playing; all other rows get the plain background.
                if (playingEffect != null && effect.getInstance() == playingEffect.getInstance()) {
                    holder.iconImageView.setBackgroundResource(R.drawable.scenemakerrowborder);
                } else {
                    holder.iconImageView.setBackgroundResource(R.color.ldjDarkBlueDarker);
                }
            }
            else
            {
                holder.iconImageView.setBackgroundResource(R.color.ldjDarkBlueDarker);
            }


            // EDIT_DURATION hides all colour controls and leaves the room to the beat counter.
            if (mode != SceneMakerViewMode.EDIT_DURATION)
            {
                if (effect.isPaletteEffect())
                {

                    ArrayList<HSBColor> colors = effect.getPalette().getColors();
                    int numColors = colors.size();

                    // The palette's text label is not used in this row.
                    holder.myTextView.setVisibility(View.GONE);

                    // Loops over all slots, not just numColors, so swatches left visible by a
                    // recycled binding get hidden. With 3 colours, slots 0 to 2 show and slots 3
                    // to 7 are GONE. With more than 8 colours, only the first 8 appear.
                    for (int i = 0; i < MAX_COLORS_IN_PALETTE; i++) {
                        if (i < numColors) {
                            final HSBColor color = colors.get(i);

                            // A random colour is drawn as a rainbow fill, because it has no single
                            // native colour.
                            if (color.random) {
                                holder.colorViews[i].setBackgroundResource(R.drawable.rainbowfill170);
                            } else {
                                final int nc = color.getNativeColor(null);
                                holder.colorViews[i].setBackgroundColor(nc);
                            }

                            holder.colorViews[i].setVisibility(View.VISIBLE);

                        } else {
                            holder.colorViews[i].setVisibility(View.GONE);
                        }
                    }
                    // The palette's add and disable icons are not used in this row.
                    holder.add.setVisibility(View.GONE);
                    holder.disable.setVisibility(View.GONE);

                    holder.paletteItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((SceneMakerConfigActivity)cntxt).openEffectEditActivity(effect);
                        }
                    });

                    // Clears listeners that an earlier non-palette binding may have left on the
                    // now hidden colour buttons.
                    holder.c1ImageView.setOnClickListener(null);
                    holder.c2ImageView.setOnClickListener(null);

                    // change the visibility of views
                    holder.paletteItem.setVisibility(View.VISIBLE);
                    holder.c1ImageView.setVisibility(View.INVISIBLE);
                    holder.c2ImageView.setVisibility(View.INVISIBLE);


                } else {
                    // change the visibility of views
                    holder.paletteItem.setVisibility(View.INVISIBLE);

                    Drawable myDrawable;
                    // An effect with this exact name gets a flag drawable instead of its primary
                    // colour.
                    if (effName.equals("Old Glory")) {
                        myDrawable = DrawingHelpers.generateAmericaDrawable(mContext);
                        holder.c1ImageView.setImageDrawable(myDrawable);
                        holder.c1ImageView.setVisibility(View.VISIBLE);
                    } else {
                        myDrawable = DrawingHelpers.generateSelectedColorDrawable(mContext, c1);
                        holder.c1ImageView.setImageDrawable(myDrawable);
                        holder.c1ImageView.setVisibility(View.VISIBLE);
                    }
                    // The secondary colour is optional. Setting the view to GONE removes its
                    // space, which matters because the effect name is anchored to start of it.
                    if (c2 != null) {
                        myDrawable = DrawingHelpers.generateSelectedColorDrawable(mContext, c2);
                        holder.c2ImageView.setImageDrawable(myDrawable);
                        holder.c2ImageView.setVisibility(View.VISIBLE);
                    } else {
                        holder.c2ImageView.setVisibility(View.GONE);
                    }


                    // Both colour buttons open the same effect editor.
                    holder.c1ImageView.setOnClickListener(new View.OnClickListener() {                      // Color 1 button
                        @Override
                        public void onClick(View v) {
                            ((SceneMakerConfigActivity)cntxt).openEffectEditActivity(effect);
                        }
                    });
                    holder.c2ImageView.setOnClickListener(new View.OnClickListener() {                      // Color 2 button
                        @Override
                        public void onClick(View v) {
                            ((SceneMakerConfigActivity)cntxt).openEffectEditActivity(effect);
                        }
                    });
                }
            }
            else
            {
                // change the visibility of views
                holder.paletteItem.setVisibility(View.INVISIBLE);

                holder.c1ImageView.setVisibility(View.INVISIBLE);
                holder.c2ImageView.setVisibility(View.INVISIBLE);
            }
            holder.effectNameView.setText(effName);
            holder.effectNameView.setTextColor(Color.WHITE);

            // Adds this effect to the current playlist, then replaces any toast still showing from
            // an earlier tap on this item.
            holder.addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SceneMakerConfigActivity)cntxt).addEffectToCurrentPlaylist(effect);

                    if (effectAddedToast != null) {
                        effectAddedToast.cancel();
                    }
                    effectAddedToast = Toast.makeText(cntxt, cntxt.getString(R.string.effect_added),
                            Toast.LENGTH_SHORT);
                    effectAddedToast.show();
                }
            });

            // Asks the activity to remove this effect from the current playlist.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SceneMakerConfigActivity)cntxt).deleteEffectFromCurrentPlaylist(effect);
                }
            });

            // Tapping the warning asks the activity to explain why the effect cannot play.
            holder.warningView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SceneMakerConfigActivity)cntxt).showIncompatibleEffect(effect);
                }
            });

            // This runs after the mode-dependent visibility above, so an unplayable effect always
            // hides its colour controls behind the warning, even in EDIT_DURATION.
            if (!canPlay)
            {
                holder.c1ImageView.setVisibility(View.INVISIBLE);
                holder.c2ImageView.setVisibility(View.INVISIBLE);
                holder.paletteItem.setVisibility(View.INVISIBLE);
                holder.warningView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.warningView.setVisibility(View.INVISIBLE);
            }

        }       // if effect != null

    }

    /**
     * Number of swatch views the holder wires up (pv1 to pv8). Palette colours beyond this count
     * are not shown.
     */
    static final int MAX_COLORS_IN_PALETTE = 8;

    /**
     * @param constraint the query to look for.
     * @return true if the name contains any of the words of the constraint, false otherwise.
     */
	@Override public boolean filter(String constraint) {
        // Splits on runs of commas and spaces: "red, blue" becomes ["red", "blue"]. The item
        // matches if any word appears in its lowercased name. An empty constraint yields [""],
        // which every name contains, so it matches.
        String[] words = constraint.split("([, ]+)");
        for (String word : words) {
            if (getName().toLowerCase().contains(word)) {
                return true;
            }
        }
        return false;
	}

	@Override
	public String toString() {
		// Wraps the superclass representation for logging.
		return "SceneMakerItem[" + super.toString() + "]";
	}

    /**
     * Caches the row's view lookups once per inflated view. It is rebound to different items as
     * the list scrolls.
     */
    static final class SceneMakerViewHolder extends FlexibleViewHolder {

        // TODO make all these private after you're finished
        TextView effectNameView;
        ImageView iconImageView;
        ImageView c1ImageView, c2ImageView;

        /**
         * Slot i holds the swatch view pv(i+1), filled in the constructor.
         */
        View[] colorViews = new View[MAX_COLORS_IN_PALETTE];

        RelativeLayout frontView;
        LinearLayout paletteItem;
        LinearLayout layout;
        TextView myTextView;
        ImageView add;
        ImageView disable;

        /**
         * Refreshed by bindViewHolder so onClick acts on the item currently shown.
         */
        Effect effect;                  // we need this reference for click handlers

        /**
         * Records whether the most recent release ended a swipe, set in onItemReleased.
         */
        boolean swiped = false;

        ImageView addView;
        ImageView deleteView;
        ImageView warningView;
        ElegantNumberButton beatCounter;

        Context context;
        LightDJApplication application;

        /**
         * Default constructor.
         *
         * @param view the view of the rowLayoutId
         * @param adapter the adapter
         */
        SceneMakerViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);


            // Cached for onClick, which runs without a bind call and needs the services and the
            // activity.
            context = view.getContext();
            application = (LightDJApplication)context.getApplicationContext();

            effectNameView = view.findViewById(R.id.effectNameView);
            iconImageView = view.findViewById(R.id.effectIconImageView);
            c1ImageView = view.findViewById(R.id.effectPrimColorBtn);
            frontView = view.findViewById(R.id.front_view);
            c2ImageView = view.findViewById(R.id.effectSecColorBtn);
            warningView = view.findViewById(R.id.warningView);
            deleteView = view.findViewById(R.id.deleteImageBtn);
            addView = view.findViewById(R.id.addImageBtn);
            beatCounter = view.findViewById(R.id.beatCounter);

            paletteItem = view.findViewById(R.id.paletteItem);
            // Palette sub-views are looked up inside paletteItem, not in the whole row.
            myTextView = paletteItem.findViewById(R.id.nameTextView);


            colorViews[0] = paletteItem.findViewById(R.id.pv1);
            colorViews[1] = paletteItem.findViewById(R.id.pv2);
            colorViews[2] = paletteItem.findViewById(R.id.pv3);
            colorViews[3] = paletteItem.findViewById(R.id.pv4);
            colorViews[4] = paletteItem.findViewById(R.id.pv5);
            colorViews[5] = paletteItem.findViewById(R.id.pv6);
            colorViews[6] = paletteItem.findViewById(R.id.pv7);
            colorViews[7] = paletteItem.findViewById(R.id.pv8);

            add = paletteItem.findViewById(R.id.add );
            disable = paletteItem.findViewById(R.id.disable);
            layout = paletteItem.findViewById(R.id.layout);

        }


        /**
         * Shows the drag handle and registers it only when handle drag is enabled.
         * @param view the container of the handle
         */
        @Override
        protected void setDragHandleView(View view) {
            // The handle is shown and registered with the adapter only when handle dragging is on;
            // otherwise it stays invisible but keeps its space.
            if (mAdapter.isHandleDragEnabled()) {
                view.setVisibility(View.VISIBLE);
                super.setDragHandleView(view);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View view) {

            // Calling run rather than start executes the body synchronously on the current thread,
            // so all the checks and any playback change finish before super.onClick.
            new Thread(new Runnable() {

                public void run()
                {

                    MBLightService lightService = application.getLightService();
                    PlayService playService = application.getPlayService();

                    // If either service is missing, the tap does nothing beyond the default click
                    // handling.
                    if (lightService != null && playService != null) {
                        if (!lightService.isConnected()) {
                            application.showLightsNotConnected((SceneMakerConfigActivity)context);
                        }
                        else if (lightService.getSortedLightArray(false).size() == 0 &&
                                lightService.getSelectedEntGroups(false).size() == 0 &&
                                lightService.getSelectedNanoleafs(false).size() == 0) {
                            // Reached when all three selected-device lists are empty.
                            application.showLightsNotSelected((SceneMakerConfigActivity)context);
                        }
                        else if (!lightService.canPlayEffect(effect)) {
                            application.showIncompatibleEffect(effect,
                                    (SceneMakerConfigActivity)context);
                        } else {
                            // In demo builds, a locked app with no running timer starts the timer
                            // or shows an alert. The playback code below runs either way.
                            if (BuildConfig.DEMO && !Content.sceneMakerUnlocked &&
                                    !Content.isAppUnlocked() && !application.isDemoTimerActive()) {
                                application.startDemoTimerOrShowAlert(context, (SceneMakerConfigActivity)context);
                            }

                            // Tapping the effect that is already playing stops Scene Maker and
                            // flags the playlist to reload on the next action.
                            if (Content.getCurrentlyPlayingID() == effect.getInstance()) {
                                ((SceneMakerConfigActivity)context).stopSceneMaker();
                                Content.setPerformPlaylistLoadAtNextAction(true);
                            } else {
                                // Unlocks the matrix before a new playlist run starts.
                                playService.setMatrixIsLocked(false);

                                SMPlaylist playlist = Content.getCurrentPlaylist();
                                SMPlaylistOptions options = playlist.getOptions();
                                // Applies the playlist's options in the activity first, when it
                                // has any, and then runs the current playlist, passing this row's
                                // effect.
                                if (options != null)
                                    ((SceneMakerConfigActivity)context).setPlaylistLoadOptions(options, false);
                                playService.runPlaylist(playlist, effect);
                            }
                        }
                    }
                }
            }).run();

            super.onClick(view); // Should be always the last action!
        }

        @Override
        public boolean onLongClick(View view) {
            return super.onLongClick(view);
        }

        @Override
        public void toggleActivation() {
            super.toggleActivation();
        }

        /**
         * @return the elevation dimension applied when an item is active, 0.0f to disable
         * the elevation feature.
         */
        @Override
        public float getActivationElevation() {
            // 4dp of elevation, converted to pixels, while the item is active.
            return Utils.dpToPx(itemView.getContext(), 4f);
        }

        /**
         * @return the view to use as the FrontView
         */
        @Override
        public View getFrontView() {
            // The front view is the row content used for swipe and background handling; no rear
            // views exist.
            return frontView;
        }
        /**
         * @return no RearLeftView is used
         */
        @Override
        public View getRearLeftView() {
            return null;
        }
        /**
         * @return no RearRightView is used
         */
        @Override
        public View getRearRightView() {
            return null;
        }

        /**
         * Slides the items in from the left or the right, depending on the layout manager.
         *
         * @param animators the list of all animators
         * @param position  the current position
         * @param isForward true if scrolling forward, false otherwise
         */
        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
            // In grid layouts, odd positions slide in from the right and even ones from the left;
            // position 3, for example, comes from the right. In other layouts, selected items come
            // from the right and the rest from the left.
            if (mAdapter.getRecyclerView().getLayoutManager() instanceof
                    GridLayoutManager ||
                    mAdapter.getRecyclerView().getLayoutManager() instanceof StaggeredGridLayoutManager) {
                if (position % 2 != 0) {
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView,
                                                            mAdapter.getRecyclerView(), 0.5f);
                } else {
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView,
                                                           mAdapter.getRecyclerView(), 0.5f);
                }
            } else {
                //Linear or other layout managers
                if (mAdapter.isSelected(position))
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView,
                                                            mAdapter.getRecyclerView(), 0.5f);
                else {
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView,
                                                           mAdapter.getRecyclerView(), 0.5f);
                }
            }
        }


        @Override
        public void onItemReleased(int position) {
            // The action state tells whether this release ends a swipe. After the default
            // handling, the activity refreshes the list so the rows bind again.
            if (mActionState == ItemTouchHelper.ACTION_STATE_SWIPE)
            {
                swiped = true;
            }
            else
                swiped = false;
            super.onItemReleased(position);
            ((SceneMakerConfigActivity)context).refreshList(true);
        }

        @Override
        protected boolean shouldActivateViewWhileSwiping() {
            // Returning false leaves the row inactive while it is being swiped.
            return false;
        }

        /**
         * @return false to disable the default multi selection mode on LongClick
         */
        @Override
        protected boolean shouldAddSelectionInActionMode() {
            // Returning false means a long click does not add the item to the selection in action
            // mode.
            return false;
        }

    }

}
