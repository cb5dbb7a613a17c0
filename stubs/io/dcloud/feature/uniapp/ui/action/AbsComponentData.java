// Stand-in for the uni-app runtime: the data a page gives a component it creates.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData<T> {
}
