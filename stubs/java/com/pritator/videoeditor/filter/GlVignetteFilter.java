// Stand-in for the GPU video filter renderer's GlVignetteFilter (see GlFilter).
package com.pritator.videoeditor.filter;

public class GlVignetteFilter extends GlFilter {
}
