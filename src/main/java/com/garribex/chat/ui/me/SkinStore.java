/*
 * Shows the list of app skins and applies the one the user taps. onCreate inflates the layout,
 * resets the tap guard and calls initView, which reads the current skin and the shared list from
 * SkinUtil before initListView wires the ListView to SkinAdapter. A tap saves the chosen skin,
 * redraws the check marks, marks MainActivity for recreation, then starts MainActivity and closes
 * this screen.
 */
package com.garribex.chat.ui.me;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import com.garribex.chat.R;
import com.garribex.chat.db.LocalizedStrings;
import com.garribex.chat.ui.MainActivity;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.util.BaseListAdapter;
import com.garribex.chat.util.SkinUtil;
import com.garribex.chat.util.ToastUtil;
import com.garribex.chat.util.ViewHolder;

import java.util.List;

/**
 * Switch app skin.
 */
public class SkinStore extends BaseActivity {

    // 切换皮肤列表
    private ListView skinListView;
    private SkinAdapter skinAdapter;
    /**
     * Holds the same list object as SkinUtil.skins rather than a copy, so list positions map
     * directly to SkinUtil's entries.
     */
    private List<SkinUtil.SkinItem> skins;
    /**
     * Compared by reference in getView, so the check mark only appears if SkinUtil hands back an
     * instance that is also in the skins list.
     */
    private SkinUtil.SkinItem selectedSkin;

    /**
     * Set on the first tap and only cleared in onCreate, so for the life of this screen at most
     * one switch can run.
     */
    private boolean switchPending;

    void initListView() {
        skinListView = (ListView) findViewById(R.id.lg_lv);
        skinAdapter = new SkinAdapter(this, skins);
        skinListView.setAdapter(skinAdapter);
        skinListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores further taps while the screen is finishing, so a double tap cannot save
                // a skin or start MainActivity twice.
                if (switchPending) {
                    return;
                }
                switchPending = true;
                selectedSkin = skins.get(position);

                // The skin must be saved before MainActivity starts, so the recreated screens read
                // the new skin.
                SkinUtil.setCurrentSkin(SkinStore.this, selectedSkin);
                // Forces every row to rebind, so the check mark moves from the old skin to
                // selectedSkin.
                skinAdapter.notifyDataSetInvalidated();
                ToastUtil.showToast(SkinStore.this, getString(R.string.tip_change_skin_success));

                // Set before startActivity so MainActivity sees the flag and rebuilds itself with
                // the new skin.
                MainActivity.needRecreate = true;
                Intent intent = new Intent(SkinStore.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    protected void initView() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title_center)).setText(LocalizedStrings.getString("JXTheme_switch"));
        // Must run before initListView, because the adapter compares against selectedSkin as soon
        // as it binds rows.
        selectedSkin = SkinUtil.getCurrentSkin(this);
        skins = SkinUtil.skins;
        initListView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_activity_switch_language);
        switchPending = false;
        initView();
    }

    class SkinAdapter extends BaseListAdapter<SkinUtil.SkinItem> {

        SkinAdapter(Context context, List<SkinUtil.SkinItem> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = ViewHolder.get(context, convertView, parent, R.layout
                    .item_switch_skin, position);

            TextView skinName = (AppCompatTextView) viewHolder.getView(R.id.skin_name);
            AppCompatImageView skinIV = (AppCompatImageView) viewHolder.getView(R.id.skin_iv);
            ImageView selectedIV = (ImageView) viewHolder.getView(R.id.check);
            SkinUtil.SkinItem item = skins.get(position);
            skinName.setText(item.getName());
            // The label's background and the icon are tinted with the skin's own colors, so each
            // row previews its skin.
            ViewCompat.setBackgroundTintList(skinName, ColorStateList.valueOf(item.getLabelColor()));
            ImageViewCompat.setImageTintList(skinIV, ColorStateList.valueOf(item.getIconColor()));

            if (selectedSkin == item) {
                selectedIV.setVisibility(View.VISIBLE);
            }
            else{
                selectedIV.setVisibility(View.GONE);
            }
            return viewHolder.getConvertView();
        }
    }
}
