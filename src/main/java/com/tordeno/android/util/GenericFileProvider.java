package com.tordeno.android.util;

import android.support.v4.content.FileProvider;

/**
 * File provider used to share files with other apps.
 */
public class GenericFileProvider extends FileProvider {
}
