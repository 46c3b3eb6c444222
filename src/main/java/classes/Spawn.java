package classes;

// Bir düz mermi çekirdeği ve ona bağlı parçaların oluşturulduğu yapı.
final class Spawn {
	// Çekirdek
	public Bullet head;
	// Parçalar
	public Creature[] parts;
	
	/**
	 * Bundles a bullet head with the creature parts created alongside it.
	 */
	public Spawn(Bullet head, Creature[] parts) {
		this.head = head;
		this.parts = parts;
	}
}
