/*
 * Shows one device-setting screen, picked by the caller, inside a single fragment container.
 * onCreate reads four extras from the launching Intent: the operation id, the device id, the name
 * and the device type. Only on a fresh start does it call initView, which puts the device id, name
 * and operation id into a Bundle. initView then adds the settings fragment that matches the
 * operation id. When an activity started from here returns result code 1 with data, this activity
 * hands result 1 to its own caller and closes.
 */
package com.welteren.gcd10000.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.fragment.device.CodecCfgSetFragment;
import com.welteren.gcd10000.fragment.device.EmailSetFragment;
import com.welteren.gcd10000.fragment.device.FirmwareUpgradeFragment;
import com.welteren.gcd10000.fragment.device.IRCutSetFragment;
import com.welteren.gcd10000.fragment.device.MirrorSetFragment;
import com.welteren.gcd10000.fragment.device.MotionSetFragment;
import com.welteren.gcd10000.fragment.device.OSDSetFragment;
import com.welteren.gcd10000.fragment.device.RebootResetSetFragment;
import com.welteren.gcd10000.fragment.device.Record3DSetFragment;
import com.welteren.gcd10000.fragment.device.RecordSetFragment;
import com.welteren.gcd10000.fragment.device.SDCardSetFragment;
import com.welteren.gcd10000.fragment.device.SecuritySetFragment;
import com.welteren.gcd10000.fragment.device.TimeSetFragment;
import com.welteren.gcd10000.fragment.device.WifiSetFragment;
import com.welteren.gcd10000.utils.Utils;

public class DeviceSetFragActivity extends FragmentActivity {
    /**
     * View id of the menu row the caller tapped, compared against R.id values in initView; the
     * default 0 matches no branch, so no fragment is added.
     */
    private int operateType;
    private String DID;
    private String name;
    /**
     * Read only by the video branch in initView to choose the 3D record screen, and not passed on
     * to the fragments.
     */
    private String devType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_set_frag);
        Intent intent = getIntent();
        operateType = intent.getIntExtra("type", 0);
        DID = intent.getStringExtra("DID");
        name = intent.getStringExtra("name");
        devType = intent.getStringExtra("devType");
        // After recreation the fragment manager restores the fragment added earlier, so adding
        // again here would put a second copy in the same container.
        if (savedInstanceState == null) {
            initView();
        }
    }

    /**
     * A chain of if/else on operateType where every branch follows one pattern: create the
     * fragment, hand it the shared Bundle, add it to rl_frag_container under a tag read from a
     * string resource, show it and commit.
     */
    private void initView() {
        // Every fragment gets the same three keys ("DID", "name", "operateType"); devType is not
        // put into the Bundle.
        Bundle bundle = new Bundle();
        bundle.putString("DID", DID);
        bundle.putString("name", name);
        bundle.putInt("operateType", operateType);
        if (operateType == R.id.ll_set_time) {
            TimeSetFragment timeSetFragment = new TimeSetFragment();
            timeSetFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The tag passed to add is the string resource text, so the fragment can later be
            // found with findFragmentByTag under that text.
            fragmentTransaction.add(R.id.rl_frag_container, timeSetFragment, getString(R.string.set_time)).show(timeSetFragment).commit();
        } else if (operateType == R.id.ll_set_security) {
            SecuritySetFragment securitySetFragment = new SecuritySetFragment();
            securitySetFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Same add-and-show as the other branches, split over two statements on the one
            // transaction.
            fragmentTransaction.add(R.id.rl_frag_container,  securitySetFragment, getString(R.string.set_security));
            fragmentTransaction.show(securitySetFragment).commit();
        } else if (operateType == R.id.ll_set_mirror) {
            MirrorSetFragment mirrorSetFragment = new MirrorSetFragment();
            mirrorSetFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.rl_frag_container,  mirrorSetFragment, getString(R.string.set_mirror)).show(mirrorSetFragment).commit();
        } else if (operateType == R.id.ll_set_network) {
            WifiSetFragment wifiSetFragment = new WifiSetFragment();
            wifiSetFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.rl_frag_container,  wifiSetFragment, getString(R.string.menu_wifi_config)).show(wifiSetFragment).commit();
        } else if (operateType == R.id.ll_set_email) {
            EmailSetFragment emailSetFragment = new EmailSetFragment();
            emailSetFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.rl_frag_container,  emailSetFragment, getString(R.string.set_email)).show(emailSetFragment).commit();
        } else if (operateType == R.id.ll_set_video) {
            // The transaction is opened before the branch, and each branch commits it exactly
            // once.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The 3D record fragment is chosen when Utils.isChannelType reports "Q" for this DID
            // or the device type is exactly "K100"; any other device, including a null devType,
            // gets the plain record fragment.
            if(Utils.isChannelType(DID, "Q") || "K100".equals(devType)){
            	Record3DSetFragment recor3DSetfragment = new Record3DSetFragment();
            	recor3DSetfragment.setArguments(bundle);
            	fragmentTransaction.add(R.id.rl_frag_container,  recor3DSetfragment, getString(R.string.set_video)).show(recor3DSetfragment).commit();
            } else{
            	RecordSetFragment recorSetfragment = new RecordSetFragment();
            	recorSetfragment.setArguments(bundle);
            	fragmentTransaction.add(R.id.rl_frag_container,  recorSetfragment, getString(R.string.set_video)).show(recorSetfragment).commit();
            }
        } else if (operateType == R.id.ll_set_motion) {
            MotionSetFragment motionSetfragment = new MotionSetFragment();
            motionSetfragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.rl_frag_container,  motionSetfragment, getString(R.string.set_motion)).show(motionSetfragment).commit();
        } else if (operateType == R.id.ll_set_ircut) {
            IRCutSetFragment irCutSetFragment = new IRCutSetFragment();
            irCutSetFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.rl_frag_container,  irCutSetFragment, getString(R.string.set_ircut)).show(irCutSetFragment).commit();
        } else if (operateType == R.id.ll_set_sdcard) {
            SDCardSetFragment sdCardSetFragment = new SDCardSetFragment();
            sdCardSetFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.rl_frag_container,  sdCardSetFragment, getString(R.string.set_sdcard)).show(sdCardSetFragment).commit();
        } else if (operateType == R.id.ll_set_reboot_reset) {
            RebootResetSetFragment rebootFragment = new RebootResetSetFragment();
            rebootFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.rl_frag_container,  rebootFragment, getString(R.string.set_reboot_and_reset)).show(rebootFragment).commit();
        } else if (operateType == R.id.ll_set_osd) {
            OSDSetFragment osdSetFragment = new OSDSetFragment();
            osdSetFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.rl_frag_container,  osdSetFragment, getString(R.string.set_osd)).show(osdSetFragment).commit();
        }else if (operateType == R.id.ll_set_codec_cfg) {
            CodecCfgSetFragment codecSetFragment = new CodecCfgSetFragment();
            codecSetFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.rl_frag_container,  codecSetFragment, getString(R.string.set_codec_cfg)).show(codecSetFragment).commit();
        }else if (operateType == R.id.ll_device_upgrade) {
            FirmwareUpgradeFragment upgradeFragment = new FirmwareUpgradeFragment();
            upgradeFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.rl_frag_container,  upgradeFragment, getString(R.string.menu_wifi_config)).show(upgradeFragment).commit();
        }
    }

    /**
     * Fragments that start activities for a result get their results through this method first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A child result of 1 with non-null data closes this screen and sends 1 back to the
        // caller, e.g. a reset screen reporting that the device page should also close.
        if(resultCode == 1 && data != null) {
            setResult(1);
            finish();
        }
        // Called after the check so the fragment manager still passes the result on to the
        // fragment that asked for it, even after finish.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
