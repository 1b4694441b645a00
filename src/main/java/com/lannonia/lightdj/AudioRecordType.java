/*
 * The two sampling modes: SPL reads samples as decibels, AMP reads peak amplitude.
 */
package com.lannonia.lightdj;

enum AudioRecordType { SPL, AMP }
