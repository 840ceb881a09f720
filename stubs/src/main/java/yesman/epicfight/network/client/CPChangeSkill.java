// Stand-in for Epic Fight's change-skill request: only its type is named here.
package yesman.epicfight.network.client;

public class CPChangeSkill {
}
