/*
 * Binds each view field of a GlobalSettingsActivity to the view with the matching resource id,
 * which a ButterKnife Finder looks up in a source, and later clears those same fields. inject
 * fills 25 fields and reset nulls the same 25, so the two lists must be kept in step. Most lookups
 * go through castView so the stored value has the field's declared widget type. The two divider
 * fields are declared as plain View and take the looked-up view as it is.
 */
package com.telsarel.mscsecure.activity;

import butterknife.ButterKnife;

import com.openhapp.android.R;

/**
 * The bound on T lets the injector write the activity's package-private view fields directly,
 * which works only because both classes sit in the same package.
 */
public class GlobalSettingsActivity$$ViewInjector<T extends com.telsarel.mscsecure.activity.GlobalSettingsActivity>
  implements ButterKnife.Injector<T>
{
  /**
   * Fields are filled one at a time in this order, and each lookup is required, so a layout
   * lacking any of these ids stops injection at that field and leaves the fields after it unset.
   * The description string names the field so the failure says which one was missing or had the
   * wrong type.
   */
  @Override
  public void inject(butterknife.ButterKnife.Finder finder, T target, Object source)
  {
    // castView checks the found view against the field's type, for example a Toolbar here, and
    // fails with the same field description if the layout holds a different widget under that id.
    target.mscToolbar = finder.castView(finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'"), R.id.msc_toolbar, "field 'mscToolbar'");
    target.drawerLayout = finder.castView(finder.findRequiredView(source, R.id.drawer_layout, "field 'drawerLayout'"), R.id.drawer_layout, "field 'drawerLayout'");
    target.navigationView = finder.castView(finder.findRequiredView(source, R.id.navigation_view, "field 'navigationView'"), R.id.navigation_view, "field 'navigationView'");
    target.notificationControl = finder.castView(finder.findRequiredView(source, R.id.notification_control, "field 'notificationControl'"), R.id.notification_control, "field 'notificationControl'");
    target.cellDataContainer = finder.castView(finder.findRequiredView(source, R.id.cell_data_container, "field 'cellDataContainer'"), R.id.cell_data_container, "field 'cellDataContainer'");
    target.cellDataCheckbox = finder.castView(finder.findRequiredView(source, R.id.cell_data_checkbox, "field 'cellDataCheckbox'"), R.id.cell_data_checkbox, "field 'cellDataCheckbox'");
    target.privacyModeContainer = finder.castView(finder.findRequiredView(source, R.id.privacy_mode_container, "field 'privacyModeContainer'"), R.id.privacy_mode_container, "field 'privacyModeContainer'");
    target.privacyModeCheckbox = finder.castView(finder.findRequiredView(source, R.id.privacy_mode_checkbox, "field 'privacyModeCheckbox'"), R.id.privacy_mode_checkbox, "field 'privacyModeCheckbox'");
    target.viewerAlertsCheckbox = finder.castView(finder.findRequiredView(source, R.id.viewer_alerts_checkbox, "field 'viewerAlertsCheckbox'"), R.id.viewer_alerts_checkbox, "field 'viewerAlertsCheckbox'");
    target.viewerAlertsContainer = finder.castView(finder.findRequiredView(source, R.id.viewer_alerts_container, "field 'viewerAlertsContainer'"), R.id.viewer_alerts_container, "field 'viewerAlertsContainer'");
    target.notificationContainer = finder.castView(finder.findRequiredView(source, R.id.notification_section_container, "field 'notificationContainer'"), R.id.notification_section_container, "field 'notificationContainer'");
    target.pushNotButton = finder.castView(finder.findRequiredView(source, R.id.push_not_button, "field 'pushNotButton'"), R.id.push_not_button, "field 'pushNotButton'");
    target.textNotButton = finder.castView(finder.findRequiredView(source, R.id.text_not_button, "field 'textNotButton'"), R.id.text_not_button, "field 'textNotButton'");
    target.emailNotButton = finder.castView(finder.findRequiredView(source, R.id.email_not_button, "field 'emailNotButton'"), R.id.email_not_button, "field 'emailNotButton'");
    target.logNotButton = finder.castView(finder.findRequiredView(source, R.id.log_not_button, "field 'logNotButton'"), R.id.log_not_button, "field 'logNotButton'");
    target.vibrateContainer = finder.castView(finder.findRequiredView(source, R.id.vibrate_container, "field 'vibrateContainer'"), R.id.vibrate_container, "field 'vibrateContainer'");
    target.vibrateCheckbox = finder.castView(finder.findRequiredView(source, R.id.vibrate_checkbox, "field 'vibrateCheckbox'"), R.id.vibrate_checkbox, "field 'vibrateCheckbox'");
    target.connectionLostVolumeSeekbar = finder.castView(finder.findRequiredView(source, R.id.connection_lost_volume_seekbar, "field 'connectionLostVolumeSeekbar'"), R.id.connection_lost_volume_seekbar, "field 'connectionLostVolumeSeekbar'");
    target.soundTypeControl = finder.castView(finder.findRequiredView(source, R.id.sound_type_control, "field 'soundTypeControl'"), R.id.sound_type_control, "field 'soundTypeControl'");
    target.noneButton = finder.castView(finder.findRequiredView(source, R.id.none_button, "field 'noneButton'"), R.id.none_button, "field 'noneButton'");
    target.alarmButton = finder.castView(finder.findRequiredView(source, R.id.alarm_button, "field 'alarmButton'"), R.id.alarm_button, "field 'alarmButton'");
    target.toneButton = finder.castView(finder.findRequiredView(source, R.id.tone_button, "field 'toneButton'"), R.id.tone_button, "field 'toneButton'");
    target.beepButton = finder.castView(finder.findRequiredView(source, R.id.beep_button, "field 'beepButton'"), R.id.beep_button, "field 'beepButton'");
    // Both dividers are typed as View in the activity, so only visibility is changed on them and
    // no cast is needed.
    target.videoSectionDividerTop = finder.findRequiredView(source, R.id.video_divider_top, "field 'videoSectionDividerTop'");
    target.videoSectionDividerBottom = finder.findRequiredView(source, R.id.video_divider_bottom, "field 'videoSectionDividerBottom'");
  }

  /**
   * Drops every reference set by inject so the activity no longer holds the views. After this
   * runs, any listener or callback in the activity that still touches one of these fields would
   * get null, so reset belongs after the views are no longer in use.
   */
  @Override
  public void reset(T target)
  {
    target.mscToolbar = null;
    target.drawerLayout = null;
    target.navigationView = null;
    target.notificationControl = null;
    target.cellDataContainer = null;
    target.cellDataCheckbox = null;
    target.privacyModeContainer = null;
    target.privacyModeCheckbox = null;
    target.viewerAlertsCheckbox = null;
    target.viewerAlertsContainer = null;
    target.notificationContainer = null;
    target.pushNotButton = null;
    target.textNotButton = null;
    target.emailNotButton = null;
    target.logNotButton = null;
    target.vibrateContainer = null;
    target.vibrateCheckbox = null;
    target.connectionLostVolumeSeekbar = null;
    target.soundTypeControl = null;
    target.noneButton = null;
    target.alarmButton = null;
    target.toneButton = null;
    target.beepButton = null;
    target.videoSectionDividerTop = null;
    target.videoSectionDividerBottom = null;
  }
}
