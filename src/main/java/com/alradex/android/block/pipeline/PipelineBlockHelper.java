/*
 * Declares an empty helper class with no members in the pipeline package.
 */
package com.alradex.android.block.pipeline;

public class PipelineBlockHelper {
}
