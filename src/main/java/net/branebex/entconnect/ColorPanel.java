/*
 * Empty panel that takes the main window's current size as its preferred size.
 */
package net.branebex.entconnect;

import javax.swing.JPanel;

class ColorPanel extends JPanel {
    EntConnect main;

    public ColorPanel(final EntConnect main) {
        this.main = main;
        setPreferredSize(main.getSize());
    }

}
