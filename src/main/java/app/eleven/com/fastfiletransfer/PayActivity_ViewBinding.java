package app.eleven.com.fastfiletransfer;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;

public class PayActivity_ViewBinding implements Unbinder {
  private PayActivity target;

  public PayActivity_ViewBinding(PayActivity target, View source) {
    this.target = target;

    // Binds both @BindView fields of PayActivity from views found by id in source.
    target.mToolbar = butterknife.a.a_2.a(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mProgressBar = butterknife.a.a_2.a(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
  }
}
