// Stand-in for the GPU video filter renderer's GlMonochromeFilter (see GlFilter).
package com.pritator.videoeditor.filter;

public class GlMonochromeFilter extends GlFilter {
}
