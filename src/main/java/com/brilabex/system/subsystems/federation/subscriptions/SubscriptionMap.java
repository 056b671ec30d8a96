package com.brilabex.system.subsystems.federation.subscriptions;

import java.util.HashMap;

/// <summary>
/// Maps a property / event name to the counter that keeps track of who subscribed to it.
/// </summary>
@SuppressWarnings("serial")
public final
class SubscriptionMap
    extends HashMap<String, SubscriptionCounter>
{
}
