/*
 * Keeps one static slot per ad network, forwards Activity lifecycle events to whichever slots are
 * filled, and picks the next network to try when a fallback is requested. Every field is static,
 * so all instances and callers share one set of networks and one fallback position. The resume,
 * pause and destroy methods walk the slots in the same fixed order and skip null ones.
 * showNextFallbackNetwork advances the shared index, links the chosen network back to this chain,
 * and lets it show itself on a view looked up by its priority. resetFallbackIndex rewinds the
 * index to zero.
 */
package net.renravan.freequran;

import android.app.Activity;
import android.view.View;

/**
 * An instance is stored as a chosen network's fallbackListener, so the network holds a reference
 * back to this chain.
 */
public final class AdFallbackChain implements FallbackListener {
    private static final boolean debugMode = false;
    /**
     * A compile-time constant that feeds both the static block and the test in the search loop.
     * While it is false, that branch is never taken.
     */
    private static final boolean leadBoltEnabled = false;
    /**
     * The network slots start out null. The lifecycle methods skip any null slot, so a network
     * only receives events after its slot has been assigned.
     */
    private static AdNetworkOne primaryNetwork;
    private static AdNetworkSeven eleventhNetwork;
    private static AdNetworkFive sixthNetwork;
    private static AdNetworkThree thirdNetwork;
    private static AdNetworkSix ninthNetwork;
    private static AdNetworkFour fourthNetwork;
    private static NetworkAdapter seventhNetwork;
    private static AdNetworkTwo secondNetwork;
    private static AdNetworkEight fourteenthNetwork;
    /**
     * This slot is filled lazily inside showNextFallbackNetwork, the first time LeadBolt is
     * selected.
     */
    private static LeadBoltNetwork leadBoltNetwork;
    private static NoOpNetworkAlpha fifthNetwork;
    private static NoOpNetworkBeta thirteenthNetwork;
    private static NoOpNetworkGamma twelfthNetwork;
    private static NoOpNetworkDelta eighthNetwork;
    private static NoOpNetworkEpsilon tenthNetwork;
    /**
     * The shared fallback position starts at 0. Each showNextFallbackNetwork call with a view
     * raises it before searching, and resetFallbackIndex sets it back to 0.
     */
    private static int currentFallbackIndex = 0;
    /**
     * A final value set once in the static block. It is the inclusive upper bound of the fallback
     * search.
     */
    private static final int maxFallbackIndex;
    private static int slotC = -1;
    private static int slotD = -1;
    private static int slotE = -1;
    private static int slotF = -1;
    private static int slotG = -1;
    private static int slotH2 = -1;
    private static int slotI = 0;
    private static int slotJ = -1;
    private static int slotK = -1;
    private static int slotL = -1;
    private static int slotM = -1;
    private static int slotN = -1;
    private static int slotO = -1;
    private static int slotP = -1;
    private static int slotQ = -1;
    private static int slotR = -1;
    private static int slotS = -1;
    private static int slotT = -1;
    private static int slotU = -1;
    private static int slotV2 = -1;
    private static int slotW2 = -1;
    private static int slotX = -1;
    private static int slotY = -1;
    private static int slotZ = -1;
    private static int slotA = -1;
    private static int slotB = -1;
    private static int slotC2 = -1;
    private static int slotD2 = -1;
    private static int slotE2 = -1;
    private static int slotF2 = -1;
    private static boolean enabledFlag = false;

    static {
        // leadBoltSlots is 1 when LeadBolt is enabled and 0 otherwise. As a byte, it widens to int
        // for Math.max.
        byte leadBoltSlots = 0;
        if (leadBoltEnabled) {
            leadBoltSlots = 1;
        }

        // Math.max(0, 9) and Math.max(1, 9) both give 9, so the bound is 9 whichever way the flag
        // is set.
        maxFallbackIndex = Math.max(leadBoltSlots, 9);
    }

    /**
     * Forwards resume to each non-null slot: primary through sixth, then LeadBolt, then seventh
     * through fourteenth. onPauseAll and onDestroyAll use this same order, so any new slot should
     * be added to all three at the same position.
     */
    static void onResumeAll(Activity activity) {
        if (primaryNetwork != null) {
            primaryNetwork.onResume(activity);
        }

        if (secondNetwork != null) {
            secondNetwork.onResume(activity);
        }

        if (thirdNetwork != null) {
            thirdNetwork.onResume(activity);
        }

        if (fourthNetwork != null) {
            fourthNetwork.onResume(activity);
        }

        if (fifthNetwork != null) {
            fifthNetwork.onResume(activity);
        }

        if (sixthNetwork != null) {
            sixthNetwork.onResume(activity);
        }

        if (leadBoltNetwork != null) {
            leadBoltNetwork.onResume(activity);
        }

        if (seventhNetwork != null) {
            seventhNetwork.onResume(activity);
        }

        if (eighthNetwork != null) {
            eighthNetwork.onResume(activity);
        }

        if (ninthNetwork != null) {
            ninthNetwork.onResume(activity);
        }

        if (tenthNetwork != null) {
            tenthNetwork.onResume(activity);
        }

        if (eleventhNetwork != null) {
            eleventhNetwork.onResume(activity);
        }

        if (twelfthNetwork != null) {
            twelfthNetwork.onResume(activity);
        }

        if (thirteenthNetwork != null) {
            thirteenthNetwork.onResume(activity);
        }

        if (fourteenthNetwork != null) {
            fourteenthNetwork.onResume(activity);
        }

    }

    static void clearNetworkRefs() {
        if (primaryNetwork != null) {
            AdNetworkOne network = primaryNetwork;
        }

        if (secondNetwork != null) {
            AdNetworkTwo network = secondNetwork;
        }

        if (thirdNetwork != null) {
            AdNetworkThree network = thirdNetwork;
        }

        if (fourthNetwork != null) {
            AdNetworkFour network = fourthNetwork;
        }

        if (fifthNetwork != null) {
            NoOpNetworkAlpha network = fifthNetwork;
        }

        if (sixthNetwork != null) {
            AdNetworkFive network = sixthNetwork;
        }

        if (leadBoltNetwork != null) {
            LeadBoltNetwork network = leadBoltNetwork;
        }

        if (seventhNetwork != null) {
            NetworkAdapter network = seventhNetwork;
        }

        if (eighthNetwork != null) {
            NoOpNetworkDelta network = eighthNetwork;
        }

        if (ninthNetwork != null) {
            AdNetworkSix network = ninthNetwork;
        }

        if (tenthNetwork != null) {
            NoOpNetworkEpsilon network = tenthNetwork;
        }

        if (eleventhNetwork != null) {
            AdNetworkSeven network = eleventhNetwork;
        }

        if (twelfthNetwork != null) {
            NoOpNetworkGamma network = twelfthNetwork;
        }

        if (thirteenthNetwork != null) {
            NoOpNetworkBeta network = thirteenthNetwork;
        }

        if (fourteenthNetwork != null) {
            AdNetworkEight network = fourteenthNetwork;
        }

    }

    /**
     * Uses the same order and null checks as onResumeAll. A call made before any network exists
     * does nothing.
     */
    static void onPauseAll(Activity activity) {
        if (primaryNetwork != null) {
            primaryNetwork.onPause(activity);
        }

        if (secondNetwork != null) {
            secondNetwork.onPause(activity);
        }

        if (thirdNetwork != null) {
            thirdNetwork.onPause(activity);
        }

        if (fourthNetwork != null) {
            fourthNetwork.onPause(activity);
        }

        if (fifthNetwork != null) {
            fifthNetwork.onPause(activity);
        }

        if (sixthNetwork != null) {
            sixthNetwork.onPause(activity);
        }

        if (leadBoltNetwork != null) {
            leadBoltNetwork.onPause(activity);
        }

        if (seventhNetwork != null) {
            seventhNetwork.onPause(activity);
        }

        if (eighthNetwork != null) {
            eighthNetwork.onPause(activity);
        }

        if (ninthNetwork != null) {
            ninthNetwork.onPause(activity);
        }

        if (tenthNetwork != null) {
            tenthNetwork.onPause(activity);
        }

        if (eleventhNetwork != null) {
            eleventhNetwork.onPause(activity);
        }

        if (twelfthNetwork != null) {
            twelfthNetwork.onPause(activity);
        }

        if (thirteenthNetwork != null) {
            thirteenthNetwork.onPause(activity);
        }

        if (fourteenthNetwork != null) {
            fourteenthNetwork.onPause(activity);
        }

    }

    static void checkNetworkRefs() {
        if (primaryNetwork != null) {
            AdNetworkOne network = primaryNetwork;
        }

        if (secondNetwork != null) {
            AdNetworkTwo network = secondNetwork;
        }

        if (thirdNetwork != null) {
            AdNetworkThree network = thirdNetwork;
        }

        if (fourthNetwork != null) {
            AdNetworkFour network = fourthNetwork;
        }

        if (fifthNetwork != null) {
            NoOpNetworkAlpha network = fifthNetwork;
        }

        if (sixthNetwork != null) {
            AdNetworkFive network = sixthNetwork;
        }

        if (leadBoltNetwork != null) {
            LeadBoltNetwork network = leadBoltNetwork;
        }

        if (seventhNetwork != null) {
            NetworkAdapter network = seventhNetwork;
        }

        if (eighthNetwork != null) {
            NoOpNetworkDelta network = eighthNetwork;
        }

        if (ninthNetwork != null) {
            AdNetworkSix network = ninthNetwork;
        }

        if (tenthNetwork != null) {
            NoOpNetworkEpsilon network = tenthNetwork;
        }

        if (eleventhNetwork != null) {
            AdNetworkSeven network = eleventhNetwork;
        }

        if (twelfthNetwork != null) {
            NoOpNetworkGamma network = twelfthNetwork;
        }

        if (thirteenthNetwork != null) {
            NoOpNetworkBeta network = thirteenthNetwork;
        }

        if (fourteenthNetwork != null) {
            AdNetworkEight network = fourteenthNetwork;
        }

    }

    /**
     * The slots are not set to null afterwards. The same instances stay in the static fields and
     * still receive later resume and pause calls.
     */
    static void onDestroyAll(Activity activity) {
        if (primaryNetwork != null) {
            primaryNetwork.onDestroy(activity);
        }

        if (secondNetwork != null) {
            secondNetwork.onDestroy(activity);
        }

        if (thirdNetwork != null) {
            thirdNetwork.onDestroy(activity);
        }

        if (fourthNetwork != null) {
            fourthNetwork.onDestroy(activity);
        }

        if (fifthNetwork != null) {
            fifthNetwork.onDestroy(activity);
        }

        if (sixthNetwork != null) {
            sixthNetwork.onDestroy(activity);
        }

        if (leadBoltNetwork != null) {
            leadBoltNetwork.onDestroy(activity);
        }

        if (seventhNetwork != null) {
            seventhNetwork.onDestroy(activity);
        }

        if (eighthNetwork != null) {
            eighthNetwork.onDestroy(activity);
        }

        if (ninthNetwork != null) {
            ninthNetwork.onDestroy(activity);
        }

        if (tenthNetwork != null) {
            tenthNetwork.onDestroy(activity);
        }

        if (eleventhNetwork != null) {
            eleventhNetwork.onDestroy(activity);
        }

        if (twelfthNetwork != null) {
            twelfthNetwork.onDestroy(activity);
        }

        if (thirteenthNetwork != null) {
            thirteenthNetwork.onDestroy(activity);
        }

        if (fourteenthNetwork != null) {
            fourteenthNetwork.onDestroy(activity);
        }

    }

    static void doNothing() {
    }

    @Override
    public final void showNextFallbackNetwork(Activity activity, View view) {
        if (view != null) {
            BaseFallbackNetwork network = null;
            // The index is raised and stored before the search, so even a call that finds nothing
            // moves the shared position on. For example, from 0 the search begins at 1 and 1 is
            // stored.
            int index = currentFallbackIndex + 1;
            currentFallbackIndex = index;

            // Only LeadBolt can be chosen here, and only when it is enabled
            for (; index <= maxFallbackIndex; ++index) {
                if (leadBoltEnabled && index == -1) {
                    // Storing the index where the search stopped makes the next call continue just
                    // after it.
                    currentFallbackIndex = index;
                    if (leadBoltNetwork == null) {
                        // The network is created on first selection and kept in the static slot,
                        // so later selections and the lifecycle methods reuse the same instance.
                        leadBoltNetwork = new LeadBoltNetwork();
                    }
                    network = leadBoltNetwork;
                    break;
                }
            }

            // Both fields are set before canShowOn is called, so the network is already marked as
            // a fallback and linked to this chain when it tries to show.
            if (network != null) {
                network.fallbackListener = this;
                network.isFallback = true;
            }

            if (network != null) {
                // The target is looked up inside the passed view by the network's getPriority
                // value. A null result shows nothing, and the index stays advanced.
                View target = ViewUtils.findView(view, network.getPriority());
                if (target != null) {
                    network.canShowOn(activity, target);
                }
            }

        }
    }

    @Override
    public final void resetFallbackIndex() {
        // After this, the next showNextFallbackNetwork search begins again at index 1.
        currentFallbackIndex = 0;
    }
}
