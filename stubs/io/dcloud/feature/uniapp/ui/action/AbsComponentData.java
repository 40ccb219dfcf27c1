// Stand-in for the uni-app host SDK (DCloud, not served): the data the host creates a component with.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
