// Stand-in for the uni-app host runtime, which loads the plug-in: plain, only what the plug-in and the example host use.
package io.dcloud.feature.uniapp.ui.component;

/**
 * A component that holds others; the page's root container is one.
 */
public class AbsVContainer<T> {
}
