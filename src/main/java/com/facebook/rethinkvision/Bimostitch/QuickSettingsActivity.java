/*
 * Edits one preview's BimostitchSettings, received as the "settings" extra, and returns the edited
 * object on Apply. Each row view has title, subtitle and checkBox children, and setTitle also
 * makes the row a click target. Toggle rows flip a boolean and its checkbox together. The blending
 * and projection rows open RadioButtonDialog with request codes 0 and 1, and the choice returns
 * through onDialogButtonClicked. Cancel finishes without a result, so the caller receives null
 * data.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class QuickSettingsActivity extends AppCompatActivity implements View.OnClickListener, OnDialogClickListener
{
	/**
	 * The deserialized copy from the intent. Edits reach the caller only when Apply returns it.
	 */
	BimostitchSettings settings;

	//elements
	private View blending_element;
	private View projection_element;
	private View anti_aliasing_element;
	private View auto_straighten_element;
	private View auto_crop_element;
	private View auto_exposure_element;

	private Button applyButton;
	private Button cancelButton;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_settings_layout);

		Intent intent = getIntent();
		settings = (BimostitchSettings) intent.getSerializableExtra("settings");

		// The header row also gets this activity as its click listener but matches no branch in
		// onClick, so tapping it does nothing.
		setTitle(findViewById(R.id.rendering_header), getString(R.string.rendering_options));

		blending_element = findViewById(R.id.element_blending);
		setTitle(blending_element, getString(R.string.blending_settings));

		projection_element = findViewById(R.id.element_projection);
		setTitle(projection_element, getString(R.string.projection_settings));

		anti_aliasing_element = findViewById(R.id.element_anti_aliasing);
		setTitle(anti_aliasing_element, getString(R.string.anti_aliasing));
		setSubTitle(anti_aliasing_element, getString(R.string.anti_aliasing_summary));

		auto_straighten_element = findViewById(R.id.element_auto_straighten);
		setTitle(auto_straighten_element, getString(R.string.orientation_settings));
		setSubTitle(auto_straighten_element, getString(R.string.autostraighten_summary));

		auto_crop_element = findViewById(R.id.element_auto_crop);
		setTitle(auto_crop_element, getString(R.string.cropping_settings));
		setSubTitle(auto_crop_element, getString(R.string.cropping_summary));

		auto_exposure_element = findViewById(R.id.element_auto_exposure_balancing);
		setTitle(auto_exposure_element, getString(R.string.auto_exposure_settings));
		setSubTitle(auto_exposure_element, getString(R.string.auto_exposure_summary));

		applyButton = findViewById(R.id.apply);
		cancelButton = findViewById(R.id.cancel);

		applyButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Must run after the rows are looked up, because it writes subtitles and checkboxes into
		// them.
		initialize(settings);
	}

	@Override
	public void onClick (final View v)
	{
		if (v == blending_element)
		{
			showBlendingDialog();
		} else if (v == projection_element)
		{
			showProjectionDialog();
		} else if (v == anti_aliasing_element)
		{
			settings.anti_aliasing = !settings.anti_aliasing;
			setCheckBox(v, settings.anti_aliasing);
		} else if (v == auto_straighten_element)
		{
			settings.auto_straighten_ = !settings.auto_straighten_;
			setCheckBox(v, settings.auto_straighten_);
		} else if (v == auto_crop_element)
		{
			settings.auto_crop = !settings.auto_crop;
			setCheckBox(v, settings.auto_crop);
		} else if (v == auto_exposure_element)
		{
			settings.auto_exposure = !settings.auto_exposure;
			setCheckBox(v, settings.auto_exposure);
		} else if (v == applyButton)
		{
			// The caller reads the settings from the result intent and does not check the result
			// code.
			Intent result = new Intent();
			result.putExtra("settings", settings);
			setResult(0, result);
			finish();
		} else if (v == cancelButton){
			finish();
		}

	}

	public void setTitle (View view, String title)
	{
		((TextView) view.findViewById(R.id.title)).setText(title);
		// Rows become clickable only here, so a row that never gets a title never reaches onClick.
		view.setOnClickListener(this);
	}

	public void setSubTitle (View view, String sub_title)
	{
		((TextView) view.findViewById(R.id.subtitle)).setText(sub_title);
	}

	/**
	 * Finds the row by its layout id and then that row's checkBox child; used by initialize before
	 * the row fields are needed.
	 */
	public void setCheckBox (int id, boolean value)
	{
		((CheckBox) findViewById(id).findViewById(R.id.checkBox)).setChecked(value);
	}

	public void setCheckBox (View view, boolean value)
	{
		((CheckBox) view.findViewById(R.id.checkBox)).setChecked(value);
	}

	public void initialize (BimostitchSettings settings)
	{
		updateBlendingSettings( settings.linear_blending_ );
		updateProjectionSettings( settings.projection_surface );

		 setCheckBox(R.id.element_anti_aliasing, settings.anti_aliasing);
		 setCheckBox(R.id.element_auto_straighten, settings.auto_straighten_);
		 setCheckBox(R.id.element_auto_crop, settings.auto_crop);
		 setCheckBox(R.id.element_auto_exposure_balancing, settings.auto_exposure);
	}

	public void showBlendingDialog ()
	{
		// The item order defines the stored value: 0 linear, 1 advanced, 2 voronoi, 3 none. It
		// must stay in step with updateBlendingSettings.
		CharSequence items[] = new CharSequence[]{getString(R.string.linear_blending_summary), getString(R.string.advanced_blending_summary), getString(R.string.voronoi_blending_summary), getString(R.string.no_blending_summary)};
		RadioButtonDialog dialog = new RadioButtonDialog();

		Bundle args = new Bundle();
		// Request code 0 routes the choice to the blending case of onDialogButtonClicked;
		// projection uses 1.
		args.putInt(RadioButtonDialog.REQUEST_CODE, 0);
		args.putCharSequenceArray(RadioButtonDialog.ITEMS, items);
		args.putString(RadioButtonDialog.TITLE, getString(R.string.blending_settings));
		args.putInt(RadioButtonDialog.SELECTED_ITEM, settings.linear_blending_);

		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), RadioButtonDialog.TAG);
	}

	public void showProjectionDialog ()
	{
		// Index order sets projection_surface: 0 spherical, 1 cylindrical, 2 planar, 3
		// auto-detect, matching updateProjectionSettings.
		CharSequence items[] = new CharSequence[]{getString(R.string.spherical_proj_summary), getString(R.string.cylindrical_proj_summary), getString(R.string.planar_proj_summary), getString(R.string.auto_detect_proj_summary)};
		RadioButtonDialog dialog = new RadioButtonDialog();

		Bundle args = new Bundle();
		args.putInt(RadioButtonDialog.REQUEST_CODE, 1);
		args.putCharSequenceArray(RadioButtonDialog.ITEMS, items);
		args.putString(RadioButtonDialog.TITLE, getString(R.string.projection_settings));
		args.putInt(RadioButtonDialog.SELECTED_ITEM, settings.projection_surface);

		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), RadioButtonDialog.TAG);
	}

	/**
	 * A choice is applied to settings and its subtitle at once. The dialog's cancel reports
	 * request code -1, which matches no case.
	 */
	@Override
	public void onDialogButtonClicked (DialogFragment dialogFragment, int requestCode, int selected)
	{
		switch (requestCode)
		{
			case 0:
				settings.linear_blending_ = selected;
				updateBlendingSettings(selected);
				break;
			case 1:
				settings.projection_surface = selected;
				updateProjectionSettings(selected);
				break;
		}
	}

	/**
	 * Values outside 0–3 leave the subtitle as it was.
	 */
	public void updateBlendingSettings (int type)
	{
		if (type == 0)
		{
			setSubTitle(blending_element, getString(R.string.linear_blending_summary));
		} else if (type == 1)
		{
			setSubTitle(blending_element, getString(R.string.advanced_blending_summary));
		} else if (type == 2)
		{
			setSubTitle(blending_element, getString(R.string.voronoi_blending_summary));
		} else if (type == 3)
			setSubTitle(blending_element, getString(R.string.no_blending_summary));
	}

	public void updateProjectionSettings (int type)
	{
		if (type == 0)
			setSubTitle(projection_element, getString(R.string.spherical_proj_summary));
		else if (type == 1)
			setSubTitle(projection_element, getString(R.string.cylindrical_proj_summary));
		else if (type == 2)
			setSubTitle(projection_element, getString(R.string.planar_proj_summary));
		else if (type == 3)
			setSubTitle(projection_element, getString(R.string.auto_detect_proj_summary));
	}
}
