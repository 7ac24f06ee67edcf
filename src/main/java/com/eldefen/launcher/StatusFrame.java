package com.eldefen.launcher;

import java.awt.Dimension;

import javax.swing.JFrame;

/**
 * Frame that keeps itself centred on the given screen size.
 */
class StatusFrame extends JFrame {
	StatusFrame(Dimension screenDim, String title) {
		super(title);
		this.screenDim = screenDim;
	}

	// Centers the frame on the screen after sizing it
	public void pack() {
		super.pack();
		int	w = getWidth();
		int	h = getHeight();
		int x = (screenDim.width  - w) / 2;
		int y = (screenDim.height - h) / 2;
		setLocation(x, y);
	}

	private final Dimension screenDim;
}
