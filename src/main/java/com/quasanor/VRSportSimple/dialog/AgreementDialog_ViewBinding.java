/*
 * Wires an AgreementDialog to its views: it fills tv_content and routes clicks on the cancel and
 * agree views to the dialog's onClick, through listeners that drop repeat clicks fired in quick
 * succession. The views it keeps are used only to detach those listeners in unbind, which may run
 * only once.
 */
package com.quasanor.VRSportSimple.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quasanor.VRSportSimple.R;

public class AgreementDialog_ViewBinding implements Unbinder {
    private AgreementDialog target;

    private View cancelView;
    private View agreeView;

    public AgreementDialog_ViewBinding(AgreementDialog target, View source) {
        this.target = target;

        View view;
        // Each findRequired call throws if the id is absent from the layout, with the quoted field
        // or method description in the error message.
        target.tv_content = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tv_content'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_cancel, "method 'onClick'");
        cancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_agree, "method 'onClick'");
        agreeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        // A second unbind finds target already null and throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        // Removing the listeners stops later clicks from reaching a dialog that has been unbound.
        cancelView.setOnClickListener(null);
        cancelView = null;
        agreeView.setOnClickListener(null);
        agreeView = null;
    }
}
