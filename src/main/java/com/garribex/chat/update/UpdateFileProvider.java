/*
 * Empty FileProvider subclass that adds no behaviour to the androidx base.
 */
package com.garribex.chat.update;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
