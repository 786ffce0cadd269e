/*
 * Draws one license type as a clickable tile with an icon, a bold title and a description, and
 * keeps its border in step with a combo box model that the dialog's tiles share. A mouse press
 * makes the tile the model's selected item; the model then fires contentsChanged, and each tile's
 * listener recolours its border by comparing the selection with itself, so only the selected tile
 * gets the blue border.
 */
package com.zalnezo.loader.tpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;

/**
 * A selectable tile of the license dialog. A click selects it in the dialog's model, and it looks
 * selected while it is the model's selected item.
 */
class LicenseTypeButton extends JComponent {

    private final LicenseType type;

    LicenseTypeButton(LicenseType type, String title, ImageIcon icon, String description,
            DefaultComboBoxModel<LicenseTypeButton> model) {
        this.type = type;
        setLayout(new BorderLayout(0, 5));

        // The HTML wrapper lets the title wrap and centres it, and the text positions put the
        // title below the icon.
        JLabel titleLabel = new JLabel("<html><center><b>" + title + "</b></center></html>", icon, SwingConstants.CENTER);
        titleLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        titleLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        add(titleLabel, BorderLayout.CENTER);
        add(new JLabel("<html><center>" + description + "</center></html>", SwingConstants.CENTER), BorderLayout.SOUTH);

        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                model.setSelectedItem(LicenseTypeButton.this);
            }

        });
        model.addListDataListener(new ListDataAdapter() {

            @Override
            public void contentsChanged(ListDataEvent e) {
                showSelected(model.getSelectedItem() == LicenseTypeButton.this);
            }

        });
        // Sets the starting border, since no event fires for a selection made before this tile
        // began listening.
        showSelected(model.getSelectedItem() == this);
    }

    LicenseType getType() {
        return type;
    }

    private void showSelected(boolean selected) {
        // A selected tile gets a 2-pixel blue line and the others a grey one; the inner empty
        // border keeps 8 pixels of padding either way, so the tile's size stays the same.
        Color color = selected ? new Color(0x236BB2) : new Color(0xD0D0D0);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(color, 2),
                BorderFactory.createEmptyBorder(8, 8, 8, 8)));
    }
}
