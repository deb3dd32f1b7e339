// Stand-in for the ad service's placements, which is not available here: names where an ad would go.
package com.mivorio.dev677982.app691412;

public enum AdPlacement {
	CONTENT
}
