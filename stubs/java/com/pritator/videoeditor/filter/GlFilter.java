// Stand-in for the GPU video filter renderer's GlFilter (the OpenGL renderer is not rebuilt
// here): a filter is only a name for an effect; GPUMp4Composer does not draw it.
package com.pritator.videoeditor.filter;

public class GlFilter {
}
