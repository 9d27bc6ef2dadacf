// Stand-in for the GPU video filter renderer's GlFilterGroup (see GlFilter): filters applied one
// after the other; like every filter here, not drawn.
package com.pritator.videoeditor.filter;

public class GlFilterGroup extends GlFilter {

    public GlFilterGroup(GlFilter... filters) {
    }
}
