/*
 * Binds the views the camera details screen needs to the activity's package-private fields by
 * layout id, and clears those fields again. inject looks up each id in source through the finder,
 * then casts the view to the field's declared type. findRequiredView fails with the quoted field
 * description when an id is absent from the layout. reset sets every field that inject assigned
 * back to null.
 */
package com.telsarel.mscsecure.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

/**
 * ButterKnife.inject(this) in the activity finds this class by its name suffix and calls inject
 * with the activity as both target and source.
 */
public class CameraDetailsActivity$$ViewInjector<T extends com.telsarel.mscsecure.activity.CameraDetailsActivity> implements ButterKnife.Injector<T> {
  /**
   * The single local is reused for every lookup. Each pair of lines finds the view by id and then
   * assigns it, and the quoted string only appears in error messages.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.camera_name_value_text, "field 'cameraNameValue'");
    // castView converts to the field's type, so a layout element whose class differs from the
    // declared field type fails here, naming the field.
    target.cameraNameValue = finder.castView(view, R.id.camera_name_value_text, "field 'cameraNameValue'");
    view = finder.findRequiredView(source, R.id.name_edit_container, "field 'cameraNameContainer'");
    target.cameraNameContainer = finder.castView(view, R.id.name_edit_container, "field 'cameraNameContainer'");
    view = finder.findRequiredView(source, R.id.mac_address_value_text, "field 'macAddressValue'");
    target.macAddressValue = finder.castView(view, R.id.mac_address_value_text, "field 'macAddressValue'");
    view = finder.findRequiredView(source, R.id.camera_key_value_text, "field 'cameraKeyValue'");
    target.cameraKeyValue = finder.castView(view, R.id.camera_key_value_text, "field 'cameraKeyValue'");
    view = finder.findRequiredView(source, R.id.camera_ip_value_text, "field 'cameraIPValue'");
    target.cameraIPValue = finder.castView(view, R.id.camera_ip_value_text, "field 'cameraIPValue'");
    view = finder.findRequiredView(source, R.id.noise_alert_volume_seekbar, "field 'noiseAlertVolumeSeekbar'");
    target.noiseAlertVolumeSeekbar = finder.castView(view, R.id.noise_alert_volume_seekbar, "field 'noiseAlertVolumeSeekbar'");
    view = finder.findRequiredView(source, R.id.enable_motion_checkbox, "field 'enableMotionCheckbox'");
    target.enableMotionCheckbox = finder.castView(view, R.id.enable_motion_checkbox, "field 'enableMotionCheckbox'");
    view = finder.findRequiredView(source, R.id.enable_noise_checkbox, "field 'enableNoiseCheckbox'");
    target.enableNoiseCheckbox = finder.castView(view, R.id.enable_noise_checkbox, "field 'enableNoiseCheckbox'");
    view = finder.findRequiredView(source, R.id.motion_level_seekbar, "field 'motionLevelSeekbar'");
    target.motionLevelSeekbar = finder.castView(view, R.id.motion_level_seekbar, "field 'motionLevelSeekbar'");
    view = finder.findRequiredView(source, R.id.delete_camera_button, "field 'deleteCameraButton'");
    target.deleteCameraButton = finder.castView(view, R.id.delete_camera_button, "field 'deleteCameraButton'");
    view = finder.findRequiredView(source, R.id.motion_container, "field 'motionContainer'");
    target.motionContainer = finder.castView(view, R.id.motion_container, "field 'motionContainer'");
    view = finder.findRequiredView(source, R.id.motion_level_label_text, "field 'motionLevelLabel'");
    target.motionLevelLabel = finder.castView(view, R.id.motion_level_label_text, "field 'motionLevelLabel'");
    view = finder.findRequiredView(source, R.id.motion_labels, "field 'motionLabels'");
    target.motionLabels = finder.castView(view, R.id.motion_labels, "field 'motionLabels'");
    view = finder.findRequiredView(source, R.id.noise_level_container, "field 'noiseContainer'");
    target.noiseContainer = finder.castView(view, R.id.noise_level_container, "field 'noiseContainer'");
    view = finder.findRequiredView(source, R.id.noise_level_label_text, "field 'noiseLevelLabel'");
    target.noiseLevelLabel = finder.castView(view, R.id.noise_level_label_text, "field 'noiseLevelLabel'");
    view = finder.findRequiredView(source, R.id.noise_labels, "field 'noiseVolumeIconContainer'");
    target.noiseVolumeIconContainer = finder.castView(view, R.id.noise_labels, "field 'noiseVolumeIconContainer'");
    view = finder.findRequiredView(source, R.id.noise_level_bottom_horizonal_rule, "field 'noiseLevelLabelBottomHorizontalRule'");
    // The field is declared as a plain View, so no cast is needed and the found view is stored
    // directly.
    target.noiseLevelLabelBottomHorizontalRule = view;
    view = finder.findRequiredView(source, R.id.noise_rule1, "field 'noiseAndMotionDividers'");
    // The four dividers are gathered into one list in the order noise_rule1, noise_rule2,
    // motion_rule1, motion_rule2. All four are required lookups, so injection fails if any one is
    // missing.
    target.noiseAndMotionDividers = ButterKnife.Finder.listOf(new View[]{view,
        finder.findRequiredView(source, R.id.noise_rule2, "field 'noiseAndMotionDividers'"),
        finder.findRequiredView(source, R.id.motion_rule1, "field 'noiseAndMotionDividers'"),
        finder.findRequiredView(source, R.id.motion_rule2, "field 'noiseAndMotionDividers'")});
  }

  /**
   * Clears the same 18 fields that inject assigns, in a different order. After this runs, any code
   * that touches these views sees null.
   */
  @Override public void reset(T target) {
    target.cameraNameValue = null;
    target.cameraNameContainer = null;
    target.macAddressValue = null;
    target.cameraKeyValue = null;
    target.cameraIPValue = null;
    target.noiseAlertVolumeSeekbar = null;

    target.enableMotionCheckbox = null;
    target.enableNoiseCheckbox = null;
    target.motionLevelSeekbar = null;
    target.deleteCameraButton = null;
    target.motionContainer = null;
    target.motionLevelLabel = null;
    target.motionLabels = null;
    target.noiseContainer = null;
    target.noiseLevelLabel = null;
    target.noiseVolumeIconContainer = null;
    target.noiseLevelLabelBottomHorizontalRule = null;
    target.noiseAndMotionDividers = null;
  }
}
