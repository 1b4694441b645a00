package com.lannonia.lightdj;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.License;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;

public class LicensesActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No notices or dialogs are prepared here; each handler below builds its own only when
        // called.
        setContentView(R.layout.activity_licenses);

    }

    /**
     * The public void (View) signature is the form an android:onClick layout attribute needs; the
     * view argument is never read. This notice uses the Apache 2.0 license.
     */
    public void smartTabLayoutLicenseClicked(final View view) {
        String projectName = getString(R.string.ogaclejapan_smarttablayout);
        License license = new ApacheSoftwareLicense20();
        Notice notice = new Notice(projectName, "https://github.com/ogaclejapan/SmartTabLayout", "Copyright (C) 2015 ogaclejapan", license);

        // A new builder and dialog are made on every click, and passing one Notice gives a dialog
        // that lists only this library.
        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }

    public void flexibleAdapterLicenseClicked(final View view) {
        String projectName = getString(R.string.flexibleadapter);
        License license = new ApacheSoftwareLicense20();
        Notice notice = new Notice(projectName, "https://github.com/davideas/FlexibleAdapter", "Copyright 2015-2018 Davide Steduto, Davidea Solutions Sprl", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }

    public void pagerSlidingTabStripLicenseClicked(final View view) {
        String projectName = getString(R.string.jpardogo_pagerslidingtabstrip);
        License license = new ApacheSoftwareLicense20();
        Notice notice = new Notice(projectName, "https://github.com/jpardogo/PagerSlidingTabStrip", "Copyright 2013 Andreas Stuetz", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }

    /**
     * Apache 2.0 notice built and shown the same way as the handlers above.
     */
    public void segButtonLicenseClicked(final View view) {
        String projectName = getString(R.string.ceryle_segmentedbutton);
        License license = new ApacheSoftwareLicense20();
        Notice notice = new Notice(projectName, "https://github.com/ceryle/SegmentedButton", "Copyright (C) 2016 ceryle", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }

    /**
     * Apache 2.0 notice; the project name comes from a string resource, so it can be translated
     * without touching this code.
     */
    public void colorPickerLicenseClicked(final View view) {
        String projectName = getString(R.string.quadflask_colorpicker);
        License license = new ApacheSoftwareLicense20();
        Notice notice = new Notice(projectName, "https://github.com/QuadFlask/colorpicker", "Copyright 2014-2017 QuadFlask", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }

    /**
     * First of the handlers that use the MIT license object instead of Apache 2.0.
     */
    public void slf4jLicenseClicked(final View view) {
        String projectName = getString(R.string.slf4j);
        License license = new MITLicense();
        Notice notice = new Notice(projectName, "https://www.slf4j.org/", "Copyright (c) 2004-2017 QOS.ch", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }


    public void lombokLicenseClicked(final View view) {
        String projectName = getString(R.string.project_lombok);
        License license = new MITLicense();
        Notice notice = new Notice(projectName, "https://projectlombok.org/", "Copyright © 2009-2016 The Project Lombok", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }

    /**
     * MIT notice for the LIFX library the app depends on.
     */
    public void lifxLicenseClicked(final View view) {
        String projectName = getString(R.string.flowsprenger_rxlifx_kotlin);
        License license = new MITLicense();
        Notice notice = new Notice(projectName, "https://github.com/flowsprenger/RxLifx-Kotlin", "Copyright (c) 2018 Florian Sprenger", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }

    /**
     * MIT notice, built and shown the same way as the others.
     */
    public void segmentedControlLicenseClicked(final View view) {
        String projectName = getString(R.string.kaopiz_android_segmented_control);
        License license = new MITLicense();
        Notice notice = new Notice(projectName, "https://github.com/Kaopiz/android-segmented-control", "Copyright (c) 2014 Le Van Hoang", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }

    /**
     * MIT notice; the dialog shows the license text that the MITLicense object supplies.
     */
    public void knobLicenseClicked(final View view) {
        String projectName = getString(R.string.beppimenozzi_knob);
        License license = new MITLicense();
        Notice notice = new Notice(projectName, "https://github.com/BeppiMenozzi/Knob", "Copyright (c) 2016 Beppi Menozzi", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }

    /**
     * Apache 2.0 notice; the handler name is shorter than the resource name it reads.
     */
    public void enbLicenseClicked(final View view) {
        String projectName = getString(R.string.ashik94vc_elegantnumberbutton);
        License license = new ApacheSoftwareLicense20();
        Notice notice = new Notice(projectName, "https://github.com/ashik94vc/ElegantNumberButton", "Copyright (c) 2016 Ashik Vetrivelu", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }

    /**
     * Apache 2.0 notice built from a string resource whose name is capitalised unlike the others.
     */
    public void androidDeviceNamesLicenseClicked(final View view) {
        String projectName = getString(R.string.AndroidDeviceNames);
        License license = new ApacheSoftwareLicense20();
        Notice notice = new Notice(projectName, "https://github.com/jaredrummler/AndroidDeviceNames", "Copyright (c) 2015 Jared Rummler", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }

    /**
     * Apache 2.0 notice for the dialog library that this activity itself uses to show every
     * notice.
     */
    public void licenseDialogLicenseClicked(final View view) {
        String projectName = getString(R.string.psdev_licensesdialog);
        License license = new ApacheSoftwareLicense20();
        Notice notice = new Notice(projectName, "https://github.com/PSDev/LicensesDialog", "Copyright 2013-2017 Philip Schiffer", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }

    /**
     * MIT notice, following the same build-and-show steps.
     */
    public void perlinLicenseClicked(final View view) {
        String projectName = getString(R.string.jdjack_swift_perlin_noise);
        License license = new MITLicense();
        Notice notice = new Notice(projectName, "https://github.com/jdjack/Swift-Perlin-Noise", "Copyright (c) 2016 Jack Chorley", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }

    /**
     * Apache 2.0 notice, following the same build-and-show steps.
     */
    public void rxdnssdLicenseClicked(final View view) {
        String projectName = getString(R.string.andriydruk_rxdnssd);
        License license = new ApacheSoftwareLicense20();
        Notice notice = new Notice(projectName, "https://github.com/andriydruk/rxdnssd", "Copyright (C) 2016 Andriy Druk", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }


    /**
     * Apache 2.0 notice, following the same build-and-show steps.
     */
    public void xlogLicenseClicked(final View view) {
        String projectName = getString(R.string.elvishew_xLog);
        License license = new ApacheSoftwareLicense20();
        Notice notice = new Notice(projectName, "https://github.com/elvishew/xLog", "Copyright 2018 Elvis Hew", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }


    /**
     * Last handler; an MIT notice shown in its own single-entry dialog.
     */
    public void upnpLicenseClicked(final View view) {
        String projectName = getString(R.string.upnp_discovery);
        License license = new MITLicense();
        Notice notice = new Notice(projectName, "https://github.com/custanator/android-upnp-discovery", "Copyright (c) 2017 custanator", license);

        new LicensesDialog.Builder(this)
                .setNotices(notice)
                .build()
                .show();
    }
}
