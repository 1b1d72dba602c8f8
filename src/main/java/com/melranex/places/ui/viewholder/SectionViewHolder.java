/*
 * Manages a titled section whose content is a growing list of inflated edit boxes, capped at
 * maxContentBox. bindOrAddEditBox either rebinds an existing box by position or appends a new one
 * to both the editboxes list and the layout container. The list and the container therefore keep
 * the same order, so getSectionContent can read the values back by index. The add-more view stays
 * visible only while the cap leaves room for more boxes.
 */
package com.melranex.places.ui.viewholder;

import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melranex.places.R;

import java.util.ArrayList;
import java.util.List;

public class SectionViewHolder {
    public final TextView title;
    public final TextView icon;
    public final TextView addMore;
    public final int maxContentBox;
    public final View itemView;
    private final LinearLayout container_editboxes;
    public final List<EditText> editboxes;

    public SectionViewHolder(final View view,
                             final String pageTitle,
                             final int iconId,
                             final int maxContentBox) {
        itemView = view;
        this.maxContentBox = maxContentBox;

        title = (TextView) itemView.findViewById(R.id.section_title);
        icon = (TextView) itemView.findViewById(R.id.section_icon);
        container_editboxes = (LinearLayout) itemView.findViewById(R.id.container_section_editboxes);
        editboxes = new ArrayList<>(5);
        addMore = (TextView) itemView.findViewById(R.id.section_add);

        title.setText(pageTitle);
        // Zero means no icon, so the layout's own drawables are left as they are.
        if (iconId != 0) {
            icon.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        }
        // With a cap of one or less there is never room for a second box, so the add control is
        // hidden from the start.
        addMore.setVisibility(maxContentBox <= 1 ? View.GONE : View.VISIBLE);
    }

    /* pos is starts from 0 */
    public EditText bindOrAddEditBox(int pos, String hint, String content, int maxLength) {
        // Uses the count after this call adds a box, and once hidden it is never shown again
        // here.
        if (addMore.getVisibility() == View.VISIBLE) {
            // Example with maxContentBox 3 and two boxes: pos 2 adds a box, 2 + 1 = 3 reaches the
            // cap and hides the control; pos 0 only rebinds, and 2 < 3 keeps it visible.
            addMore.setVisibility(editboxes.size() + (pos < editboxes.size() ? 0 : 1) >= maxContentBox ? View.GONE : View.VISIBLE);
        }

        // Once the list is full, a new position returns null instead of growing past the cap, so
        // callers must handle null.
        if (editboxes.size() >= maxContentBox && pos >= editboxes.size()) {
            return null;
        } else {
            // fetch and update editbox, create new one if required
            EditText editText = null;
            if (pos < editboxes.size()) {
                editText = editboxes.get(pos);
            }


            // A pos past the end still appends just one box at the next index, so with one box,
            // pos 4 binds index 1 and not index 4.
            if (editText == null) {
                editText = (EditText) View.inflate(itemView.getContext(), R.layout.layout_editbox_sections, null);
                editboxes.add(editText);
                container_editboxes.addView(editText);
            }

            // Passing -1 leaves the box's current filters alone, so a reused box keeps any length
            // limit set by an earlier call.
            if (maxLength != -1) {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
            editText.setHint(hint);
            editText.setText(content);

            return editText;
        }
    }

    /**
     * @return String[] contains all the existing values from the sections
     */
    public String[] getSectionContent() {
        final String[] contents = new String[editboxes.size()];
        for (int i = 0; i < editboxes.size(); i++) {
            contents[i] = editboxes.get(i).getText().toString();
        }
        return contents;
    }

    public void setVisibility(final int visibility) {
        itemView.setVisibility(visibility);
    }
}
