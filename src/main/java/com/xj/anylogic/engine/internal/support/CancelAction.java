/*
 * Cancel action for the fallback path dialog, also bound to Escape; it closes the dialog without
 * setting approved, so showDialog reports cancellation.
 */
package com.xj.anylogic.engine.internal.support;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CancelAction extends AbstractAction
{
	private static final long serialVersionUID = -3178192086591016724L;
	private FileChooser.ChooserDialog dialog;

	CancelAction(FileChooser.ChooserDialog dialog, String name)
	{
		super(name);
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent ev)
	{
		dialog.dispose();
	}
}
