package unnamed

/** What a principal of a permission plan is: a user, who logs in, or a role, which others belong to. */
enum class PrincipalKind { USER, ROLE }
