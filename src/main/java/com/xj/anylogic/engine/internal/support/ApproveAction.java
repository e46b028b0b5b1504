/*
 * Approve button action for the fallback path dialog: it refuses to close the dialog while the
 * typed path fails validation.
 */
package com.xj.anylogic.engine.internal.support;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ApproveAction extends AbstractAction
{
	private static final long serialVersionUID = 6565586174118303000L;
	private FileChooser.ChooserDialog dialog;

	ApproveAction(FileChooser.ChooserDialog dialog, String name)
	{
		super(name);
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent ev)
	{
		if ( ! dialog.validatePath() )
		{
			return;
		}

		// Set before dispose, because showDialog reads this flag once the modal dialog returns.
		dialog.approved = true;
		dialog.dispose();
	}
}
