// Stand-in for the UTS runtime: the size uni-app measures a component with.
package io.dcloud.uts.component

/**
 * Empty in this stub, unlike the runtime's UTSSize, which has width and height.
 */
class UTSSize
