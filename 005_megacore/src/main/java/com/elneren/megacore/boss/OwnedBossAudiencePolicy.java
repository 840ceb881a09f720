/*
 * Checks, using only values the caller passes in, whether an owned boss session's audience policy
 * accepts a subject and a given player.
 */
package com.elneren.megacore.boss;

import java.util.UUID;

/** Side-free enforcement of the closed owned-session audience policy. */
final class OwnedBossAudiencePolicy {
	private OwnedBossAudiencePolicy() {
	}

	static boolean subjectCompatible(OwnedBossSessionAuthority.AudiencePolicy policy,
			OwnedBossSessionAuthority.AudienceSubject subject) {
		if (policy == null || subject == null
				|| policy.requiredSubject() != subject.kind()) {
			return false;
		}
		// A Party subject must also match the policy's party resolver; other subject kinds pass
		// once the kinds match.
		return !(subject instanceof OwnedBossSessionAuthority.AudienceSubject.Party party)
				|| policy.partyResolverId().equals(party.resolverId());
	}

	static boolean eligible(OwnedBossSessionAuthority.AudiencePolicy policy,
			OwnedBossSessionAuthority.AudienceSubject subject, UUID playerId,
			boolean resolvedPartyMember, boolean sameDimension, double distanceSquared,
			boolean alive, boolean spectator) {
		// Any failed gate denies before membership is looked at: an incompatible subject, a dead
		// player when life is required, an excluded spectator, or another dimension.
		if (!subjectCompatible(policy, subject) || policy.requireAlive() && !alive
				|| policy.excludeSpectators() && spectator || !sameDimension) {
			return false;
		}
		boolean member = switch (policy.membership()) {
			case OWNER -> subject instanceof OwnedBossSessionAuthority.AudienceSubject.Player owner
					&& owner.playerId().equals(playerId);
			case PARTY_MEMBERS -> subject instanceof OwnedBossSessionAuthority.AudienceSubject.Party
					&& resolvedPartyMember;
			case ALL_ELIGIBLE -> subject instanceof OwnedBossSessionAuthority.AudienceSubject.World;
		};
		// Range applies only under BODY_RADIUS and compares squared values: a range of 32 allows
		// distanceSquared up to 1024.
		return member && (policy.spatial() != OwnedBossSessionAuthority.SpatialRule.BODY_RADIUS
				|| distanceSquared <= policy.rangeBlocks() * policy.rangeBlocks());
	}
}
