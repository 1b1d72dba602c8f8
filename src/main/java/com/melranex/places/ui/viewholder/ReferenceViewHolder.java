/*
 * Wraps a collapsible reference section: a header row with a title and an arrow, above a content
 * container that holds a text view. One shared click listener finds its holder through the
 * header's tag and toggles the container between GONE and VISIBLE, rotating the arrow to match.
 * bindContent fills the text and hides the whole item when there is nothing to show.
 */
package com.melranex.places.ui.viewholder;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melranex.places.R;

public class ReferenceViewHolder {
    /**
     * Static and shared by every holder, so it depends on the tag set in the constructor to know
     * which holder's header was tapped.
     */
    private final static View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final ReferenceViewHolder holder = (ReferenceViewHolder) v.getTag();
            // A tap is ignored when the text is empty and the container holds no more than one
            // child, so a section with only its empty text view never opens.
            if (TextUtils.isEmpty(holder.reference_text.getText())
                    && holder.container_references_content.getChildCount() <= 1) {
                // nothing to show, don't open
            } else {
                holder.toggleReferences();
            }
        }
    };
    public final View itemView;
    public final ImageView reference_section_arrow;
    public final TextView reference_text;
    public final TextView reference_title;
    private final LinearLayout container_reference_section;
    private final LinearLayout container_references_content;

    public ReferenceViewHolder(final View view) {
        itemView = view;

        final int color = itemView.getResources().getColor(R.color.appTheme);

        container_reference_section = (LinearLayout) itemView.findViewById(R.id.container_reference_section);
        container_references_content = (LinearLayout) itemView.findViewById(R.id.container_reference_content);

        reference_section_arrow = (ImageView) container_reference_section.findViewById(R.id.reference_section_arrow);
        // SRC_IN paints the theme color over the arrow's drawn pixels while keeping its shape.
        reference_section_arrow.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        reference_text = (TextView) itemView.findViewById(R.id.references_content_text);
        reference_title = (TextView) itemView.findViewById(R.id.reference_section_title);

        // The tag must be set before any tap can arrive, since the shared listener casts it back
        // to this holder.
        container_reference_section.setTag(this);
        container_reference_section.setOnClickListener(click);

        final Resources resources = itemView.getResources();
        reference_title.setText("");
        reference_title.setTextColor(resources.getColor(R.color.appTheme));
        // getDimension already returns pixels, so the size is given as COMPLEX_UNIT_PX to keep it
        // from being scaled a second time.
        reference_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_secondary));
    }

    /**
     * Toggle current state of reference view, i.e. if it's already open then close
     * it and vice versa
     */
    public void toggleReferences() {
        // expandReference returns false when the container is not GONE, which is the cue to
        // collapse instead; a container left INVISIBLE is neither opened nor closed.
        if (!expandReference()) {
            collapseReferences();
        }
    }

    public boolean expandReference() {
        if (container_references_content.getVisibility() == View.GONE) {
            container_references_content.setVisibility(View.VISIBLE);
            // The arrow turns to 90 degrees over 200 ms to mark the open state, and
            // collapseReferences turns it back to 0.
            reference_section_arrow.animate().rotation(90).setDuration(200).start();
            return true;
        }
        return false;
    }

    public boolean collapseReferences() {
        if (container_references_content.getVisibility() == View.VISIBLE) {
            container_references_content.setVisibility(View.GONE);
            reference_section_arrow.animate().rotation(0).setDuration(200).start();
            return true;
        }
        return false;
    }

    private ValueAnimator slideAnimator(int start, int end) {

        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Update Height
                int value = (Integer) valueAnimator.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = container_references_content.getLayoutParams();
                layoutParams.height = value;
                container_references_content.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    public void setVisibility(int visibility) {
        itemView.setVisibility(visibility);
    }

    // helper: binding content
    public void bindContent(String content) {
        // Null and whitespace-only content both hide the whole item, and when hiding, the earlier
        // text stays in reference_text.
        if (content != null) {
            // display content
            if (content.trim().length() > 0) {
                setVisibility(View.VISIBLE);
                reference_text.setText(content);
            } else {
                // no content
                setVisibility(View.GONE);
            }
        } else {
            // hide
            setVisibility(View.GONE);
        }
    }
}
