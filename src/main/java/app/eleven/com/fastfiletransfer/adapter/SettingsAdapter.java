/*
 * Builds a settings screen as a RecyclerView list with fixed rows at positions 0 to 14, followed
 * by one row per entry from AppManager's app list. getItemViewType picks a header, section or item
 * layout by position, and onCreateViewHolder inflates the matching holder. onBindViewHolder then
 * fills each row through a switch on the same positions, so these three methods must agree.
 * Preferences in the package-named SharedPreferences file (port, password, use_auth, resolution,
 * default_tab) are read during binding and written by the switch and by dialogs opened from
 * onItemClick. Every bound row gets a click listener that passes its position to onItemClick,
 * which starts an editor, dialog, intent or clipboard copy for that position.
 */
package app.eleven.com.fastfiletransfer.adapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.eleven.com.fastfiletransfer.AppUtils;
import app.eleven.com.fastfiletransfer.DialogHelper;
import app.eleven.com.fastfiletransfer.EditActivity;
import app.eleven.com.fastfiletransfer.R;

import io.github.skyhacker2.aboutpage.AppInfo;
import io.github.skyhacker2.aboutpage.AppManager;
import io.github.skyhacker2.pay.PaySDK;

import java.util.List;

/**
 * Rows by position: 0 is the header, 1 the upgrade section, 2 the upgrade item, 3 the settings
 * section, 4 to 7 setting items, 8 the about section, 9 to 13 about items and 14 the
 * other-products section; position 15 + i shows items[i].
 */
public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = SettingsAdapter.class.getSimpleName();

    private Context context;
    /**
     * The same private preference file is read by onBindViewHolder and written by the password
     * switch and the choice dialogs. Its name is the package name.
     */
    private SharedPreferences preferences;
    /**
     * Apps listed from position 15 onward. The list is filtered once in the constructor, and
     * getItemCount follows its size after that.
     */
    List<AppInfo> items;

    public SettingsAdapter(Context c) {
        context = c;
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // 去除本品牌的应用程序
        String[] packageNames = {"app.eleven.com.fastfiletransfer", "app.eleven.com.fastfiletransfer.pro"};
        // Entries whose packageName matches either listed name are removed, so this app and its
        // pro build are not listed among the other products.
        items = AppManager.getInstance(context).getApps();
        // The loop walks backwards so that removing index i does not shift an unvisited element
        // into i. The break matters because after a removal items.get(i) would name a different,
        // already checked element.
        for (int i =  items.size() -1; i >= 0; i--) {
            for (String packageName : packageNames) {
                if (packageName.equals(items.get(i).packageName)) {
                    items.remove(i);
                    break;
                }
            }
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView usedStorageView;
        TextView freeStorageView;
        /**
         * Receives the app version text in case 0 of onBindViewHolder.
         */
        TextView phoneNameView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            usedStorageView = itemView.findViewById(R.id.tv_used_storage);
            freeStorageView = itemView.findViewById(R.id.tv_free_storage);
            phoneNameView = itemView.findViewById(R.id.tv_phone_name);
        }
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public SectionViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
        }

        /**
         * Pairs visibility with a height. GONE sets the layout height to 0, and any other value
         * restores it from R.dimen.setting_item_height, so a recycled holder that was hidden once
         * gets its height back when shown again.
         */
        public void setRowVisibility(int visibility){
            this.itemView.setVisibility(visibility);
            ViewGroup.LayoutParams params;
            if (visibility == View.GONE){
                params = this.itemView.getLayoutParams();
                params.height = 0;
            }
            else{
                params = this.itemView.getLayoutParams();
                //noinspection ResourceType
                params.height = (int) itemView.getResources().getDimension(R.dimen.setting_item_height);
            }
            // Setting the params again requests a new layout with the changed height.
            this.itemView.setLayoutParams(params);
        }
    }

    /**
     * Holder for clickable rows with icon, title, subtitle and switch. It is used for positions 2,
     * 4 to 7, 9 to 13 and every app row from 15 on.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
        Switch switchButton;

        public ItemViewHolder(View view) {
            super(view);
            rootView = view;
            titleView = view.findViewById(R.id.title);
            subtitleView = view.findViewById(R.id.subtitle);
            iconView = view.findViewById(R.id.image);
            switchButton = view.findViewById(R.id.switchBtn);
        }

        /**
         * Uses the same height logic as SectionViewHolder.setRowVisibility. Hidden rows are made
         * visible again at the start of every bind.
         */
        public void setRowVisibility(int visibility){
            this.itemView.setVisibility(visibility);
            ViewGroup.LayoutParams params;
            if (visibility == View.GONE){
                params = this.itemView.getLayoutParams();
                params.height = 0;
            }
            else{
                params = this.itemView.getLayoutParams();
                //noinspection ResourceType
                params.height = (int) itemView.getResources().getDimension(R.dimen.setting_item_height);
            }
            this.itemView.setLayoutParams(params);
        }
    }

    /**
     * 格式化字节数
     */
    private String formatSize(long size) {
        // Each step divides by 1024 only while the value still exceeds 1024, then rounds to two
        // decimals with round(x*100)/100. For example, 1536 gives 1.5K and 5,368,709,120 gives
        // 5.0G. Exactly 1024 stays 1024.0B because the test is strict, and 500 becomes 500.0B
        // through the same float rounding.
        if (size > 1024) {
            float sizeK = size / 1024.0f;
            if (sizeK > 1024) {
                float sizeM = sizeK / 1024.0f;
                if (sizeM > 1024) {
                    float sizeG = sizeM / 1024.0f;
                    return Math.round(sizeG * 100) / 100.0f + "G";
                }
                else {
                    return Math.round(sizeM * 100) / 100.0f + "M";
                }
            }
            else {
                return Math.round(sizeK * 100) / 100.0f + "K";
            }
        }
        else {
            return Math.round(size * 100) / 100.0f + "B";
        }
    }

    private String getFreeStorageText() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are cast to long before multiplying, because an int product overflows past
        // 2,147,483,647. For example, 4096-byte blocks times 1,000,000 available blocks is
        // 4,096,000,000.
        long size = (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks();
        return formatSize(size);
    }

    private String getUsedStorageText() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Used space is total blocks minus available blocks, times the block size, measured on the
        // same external storage path as the free figure.
        long size = (long) statFs.getBlockSize() * ((long) statFs.getBlockCount() - (long) statFs.getAvailableBlocks());
        return formatSize(size);
    }

    @Override
    public int getItemCount() {
        // 15 fixed rows (positions 0 to 14) plus one per app. With 3 apps the count is 18, and
        // positions 15, 16 and 17 show items 0, 1 and 2.
        return items.size() + 15;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 1, 3, 8 and 14 are sections, 0 is the header, and all others, including app
        // rows, are items. onBindViewHolder casts holders by these same positions, so moving a row
        // here without moving its switch case would throw ClassCastException.
        if (position == 0) {
            return TYPE_HEADER;
        }
        if (position == 8 || position == 14 || position == 1) {
            return TYPE_SECTION;
        }
        if (position == 3) {
            return TYPE_SECTION;
        }
        return TYPE_ITEM;
    }

    /**
     * onCreateViewHolder inflates settings_header, settings_section or settings_item for these
     * values.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_SECTION = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.settings_header, viewGroup, false));
        }
        else if (viewType == TYPE_ITEM) {
            return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.settings_item, viewGroup, false));
        }
        else if (viewType == TYPE_SECTION) {
            return new SectionViewHolder(LayoutInflater.from(context).inflate(R.layout.settings_section, viewGroup, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Holders are recycled across positions. A row collapsed for the pro build, or a subtitle
        // or icon hidden for another position, is therefore reset to visible before the
        // position-specific code below runs.
        if (viewHolder instanceof ItemViewHolder) {
            ((ItemViewHolder) viewHolder).setRowVisibility(View.VISIBLE);
            ((ItemViewHolder) viewHolder).iconView.setVisibility(View.VISIBLE);
            ((ItemViewHolder) viewHolder).subtitleView.setVisibility(View.VISIBLE);
        } else if (viewHolder instanceof SectionViewHolder) {
            ((SectionViewHolder) viewHolder).setRowVisibility(View.VISIBLE);
        }
        // Each case casts to the holder type that getItemViewType gives for that position.
        switch (position) {
            case 0: {
                HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
                PackageManager manager = context.getPackageManager();
                try {
                    // On NameNotFoundException the stack trace is printed and the version text
                    // keeps whatever it showed before.
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                    holder.phoneNameView.setText("Version: " + info.versionName + " (" + info.versionCode + ")");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Storage figures are read from StatFs again each time the header binds.
                holder.usedStorageView.setText(getUsedStorageText() + " " + context.getString(R.string.storage_used));
                holder.freeStorageView.setText(getFreeStorageText() + " " + context.getString(R.string.storage_free));
            } break;
            case 1: {
                SectionViewHolder holder = (SectionViewHolder) viewHolder;
                // In the pro package, positions 1, 2 and 3 collapse to zero height. The setting
                // rows from 4 onward still show.
                if(AppUtils.isProPackage(context)){
                    holder.setRowVisibility(View.GONE);
                }
                holder.titleView.setText(R.string.section_upgrade);
            }break;
            case 2: {
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                if (AppUtils.isProPackage(context)) {
                    holder.setRowVisibility(View.GONE);
                }
                else {
                    // If the app is neither pro nor activated, a single-line get-pro row is shown.
                    // Otherwise the subtitle shows PaySDK's activation code and the title says the
                    // advanced version is active.
                    if (!AppUtils.isProOrActive(context)) {
                        holder.subtitleView.setVisibility(View.GONE);
                        holder.titleView.setText(R.string.get_pro);
                    }
                    else {
                        holder.subtitleView.setVisibility(View.VISIBLE);
                        holder.subtitleView.setText("激活码：" + PaySDK.getInstance(context).getActiveCode());
                        holder.titleView.setText("你已激活高级版");
                    }
                    holder.iconView.setImageResource(R.mipmap.ic_launcher);
                }
            } break;
            case 3: {
                SectionViewHolder holder = (SectionViewHolder) viewHolder;
                holder.titleView.setText(R.string.settings);

                if (AppUtils.isProPackage(context)) {
                    holder.setRowVisibility(View.GONE);
                }
            } break;
            case 4: {
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                holder.titleView.setText(R.string.setting_port);
                // Shows the stored port, or 2333 when none has been saved.
                holder.subtitleView.setText(preferences.getInt("port", 2333) + "");
                holder.iconView.setImageResource(R.drawable.ic_settings_port);
            } break;
            case 5: {
                final ItemViewHolder holder = (ItemViewHolder) viewHolder;
                // The listener is removed before setChecked, so restoring the stored state on a
                // recycled holder does not fire an old listener and write use_auth.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.titleView.setText(R.string.setting_password);
                holder.subtitleView.setText(preferences.getString("password", "123456"));
                holder.switchButton.setChecked(preferences.getBoolean("use_auth", false));
                holder.iconView.setImageResource(R.drawable.ic_password);

                // The subtitle shows the stored password only while use_auth is on; otherwise it
                // shows the off label.
                if (!holder.switchButton.isChecked()) {
                    holder.subtitleView.setText("关");
                }

                // Toggling saves use_auth with apply and updates the subtitle in place without a
                // rebind.
                holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean use_auth) {
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putBoolean("use_auth", use_auth);
                        edit.apply();
                        holder.subtitleView.setText("" + (use_auth ? preferences.getString("password", "123456") : "关"));
                    }
                });
            } break;
            case 6:{
                String[] resolutions = context.getResources().getStringArray(R.array.resolutions);
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                holder.titleView.setText(R.string.resolution);
                // The stored index picks the label from R.array.resolutions, defaulting to 0, the
                // first entry. The dialog in onItemClick stores an index into the same array.
                holder.subtitleView.setText(resolutions[preferences.getInt("resolution", 0)]);
                holder.iconView.setImageResource(R.drawable.ic_resolution);
            } break;
            case 7:{
                String[] tabs = context.getResources().getStringArray(R.array.tabs);
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                holder.titleView.setText(R.string.setting_default_tab);
                // Same pattern as the resolution row, using R.array.tabs and default_tab.
                holder.subtitleView.setText(tabs[preferences.getInt("default_tab", 0)]);
                holder.iconView.setImageResource(R.drawable.ic_resolution);
            } break;
            case 8: {
                SectionViewHolder holder = (SectionViewHolder) viewHolder;
                holder.titleView.setText(R.string.about_us);
            } break;
            case 9: {
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                // About rows 9 to 13 are single-line, so their subtitle is hidden. The reset at
                // the top of this method shows it again if the holder is reused.
                holder.subtitleView.setVisibility(View.GONE);
                holder.titleView.setText(R.string.rate_us);
                holder.iconView.setImageResource(R.drawable.ic_settings_rate);
            } break;
            case 10: {
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                holder.subtitleView.setVisibility(View.GONE);
                holder.titleView.setText(R.string.feedback);
                holder.iconView.setImageResource(R.drawable.ic_settings_feedback);
            } break;
            case 11: {
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                holder.subtitleView.setVisibility(View.GONE);
                holder.titleView.setText(R.string.developer);
                holder.iconView.setImageResource(R.drawable.ic_settings_developer);
            } break;
            case 12: {
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                holder.subtitleView.setVisibility(View.GONE);
                holder.titleView.setText(R.string.qq_group);
                holder.iconView.setImageResource(R.drawable.ic_settings_qqgroup);
            } break;
            case 13: {
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                holder.subtitleView.setVisibility(View.GONE);
                holder.titleView.setText(R.string.share_to_friends);
                holder.iconView.setImageResource(R.drawable.ic_settings_share);
            } break;
            case 14: {
                SectionViewHolder holder = (SectionViewHolder) viewHolder;
                holder.titleView.setText(R.string.other_products);
            } break;

            default: {
                // App rows map a position to index position - 15, so position 15 shows items[0].
                // The icon, name and description come from that AppInfo entry.
                if (items != null && items.size() > 0 && items.size() >= position - 14 - 1) {
                    ((ItemViewHolder) viewHolder).iconView.setImageBitmap(items.get(position - 14 - 1).icon);
                    ((ItemViewHolder) viewHolder).titleView.setText(items.get(position - 14 - 1).name);
                    ((ItemViewHolder) viewHolder).subtitleView.setText(items.get(position - 14 - 1).description);
                    ((ItemViewHolder) viewHolder).subtitleView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Only the password row uses the switch. Hiding it for every other item covers recycled
        // holders that showed it at position 5.
        if (viewHolder instanceof ItemViewHolder && position != 5) {
            ((ItemViewHolder) viewHolder).switchButton.setVisibility(View.GONE);
        }

        // A new listener is set on every bind and captures the bound position, so each click
        // reaches onItemClick with the position last bound to that view.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsAdapter.this.onItemClick(position);
            }
        });
    }

    /**
     * Dispatches a click by the fixed position map. Positions with no branch, such as the header
     * and sections, do nothing beyond the log.
     */
    public void onItemClick(final int position) {
        Log.d(TAG, "click pos: " + position);
        // The port row opens EditActivity with type_edit 0. The password row uses type_edit 1 and
        // opens only while use_auth is on, so tapping it with the switch off does nothing.
        if (position == 4) {
            Intent intent = new Intent(context, EditActivity.class);
            intent.putExtra("type_edit", 0);
            context.startActivity(intent);
        }
        if (position == 5 && preferences.getBoolean("use_auth", false)) {
            Intent intent = new Intent(context, EditActivity.class);
            intent.putExtra("type_edit", 1);
            context.startActivity(intent);
        }
        if (position == 6) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The chosen index is saved, then notifyItemChanged rebinds only this row, which
            // reloads its subtitle from preferences.
            builder.setItems(R.array.resolutions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt("resolution", i);
                    edit.apply();
                    notifyItemChanged(position);
                }
            });
            builder.create().show();
        }
        if (position == 7) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setItems(R.array.tabs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt("default_tab", i);
                    edit.apply();
                    // Rebinding position 7 refreshes the default-tab subtitle with the newly
                    // stored index.
                    notifyItemChanged(position);
                }
            });
            builder.create().show();
        }
        if (position == 9) {
            // The rate row opens this app's store page through the market URI scheme.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            context.startActivity(goToMarket);
        }
        if (position == 10) {
            Intent email = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type targets mail apps in the chooser; recipient and subject are
            // prefilled.
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_title));
            context.startActivity(Intent.createChooser(email, context.getString(R.string.send_email)));
        }
        if (position == 11) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/blog/index.html?about.md"));
            context.startActivity(web);
        }
        if (position == 12) {
            // Copies a fixed group number to the clipboard and confirms with a short toast.
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("QQGroup", "123456789");
            cm.setPrimaryClip(clipData);
            Toast.makeText(context, "已复制群号", Toast.LENGTH_SHORT).show();
        }
        if (position == 13) {
            // Shares the text from R.string.share_text through a chooser titled with the same
            // label as the row.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to_friends)));
        }
        // In the pro package this row is collapsed by onBindViewHolder. Elsewhere it shows the pro
        // dialog, or the activated dialog with the code once activated.
        if (position == 2) {
            // 显示升级对话框
            if (!AppUtils.isProOrActive(context)) {
                DialogHelper.showProDialog(context);
            }
            else {
                DialogHelper.showActivatedDialog(context, PaySDK.getInstance(context).getActiveCode());
            }
        }
        // App rows open the store page of the app at index position - 15, the same mapping used
        // when binding.
        if (position >= 15) {
            if (items.size() >= position - 14 - 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + items.get(position - 14 - 1).packageName));
                context.startActivity(intent);
            }
        }
    }
}
