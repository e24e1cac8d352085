/*
 * Edits the permission plans of the current project in a non-modal dialog: a plan combo, a
 * filterable list of that plan's users and roles, and a detail side with the selected principal's
 * fields, role memberships, grant table and a preview script. Picking a plan reloads the principal
 * list. Picking a principal fills the detail side through showPrincipal. Every edit changes the
 * plan's objects and then calls savePlan, which saves the plan, redraws the list and regenerates
 * the preview. The shared updating flag is set while code fills the controls, so listeners ignore
 * those changes and do not write them back.
 */
package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncPair
import com.wisecoders.dbschema.dbms.sync.engine.nodes.SyncSide
import com.wisecoders.dbschema.schema.security.DbPrincipal
import com.wisecoders.dbschema.schema.security.PermissionPlan
import com.wisecoders.dbschema.schema.security.PrincipalGrant

import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.event.EventHandler
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.Menu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.SplitMenuButton
import javafx.scene.control.SplitPane
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import javafx.stage.Modality
import javafx.util.Callback

import org.apache.logging.log4j.LogManager

/**
 * The editor of the permission plans of a project: the plans, their users and roles, the
 * roles each user or role belongs to, its grants on the objects and the preview of the
 * plan script. Every edit is saved into the plan directly. The dialog is non-modal.
 */
class PermissionPlanDialog(
    private val parent: ProjectHost
) : BaseDialog(parent, Modality.NONE), ProjectHost {

    /**
     * The project is read once, so the dialog keeps editing this project even if the workspace
     * later switches to another.
     */
    private val project = parent.workspace.currentProject()
    private val dbms = Dbms.forDbId(project.dbId)
    /**
     * A local copy of the stored plans. addPlan and deletePlan change this list and PlanSync
     * together, so the combo never has to reload plans from the store.
     */
    private val plans = PlanSync.load(project).toMutableList()
    /**
     * Starts at the first stored plan, or null when none exist. Plan-dependent actions stay
     * disabled through the flagHasPlan flag while it is null.
     */
    private var selectedPlan: PermissionPlan? = plans.firstOrNull()
    private var selectedPrincipal: DbPrincipal? = null
    /**
     * Set while code fills controls (reloadPlans, showPrincipal, the reselect after a rename).
     * Listeners and withSelectedPrincipal check it and skip saving while it is set.
     */
    private var updating = false

    private val planCombo: ComboBox<PermissionPlan> = getRx().comboBox("planCombo")

    /**
     * The backing list of principals. It is replaced with setAll after each structural change, and
     * the list view only sees it through filteredPrincipals.
     */
    private val principalItems = FXCollections.observableArrayList<DbPrincipal>()
    /**
     * The list view shows this filtered view, so applyNameFilter can hide names without changing
     * principalItems.
     */
    private val filteredPrincipals = FilteredList(principalItems)
    private val principalList: ListView<DbPrincipal> = ListView<DbPrincipal>().withId("principalList")
        .apply {
            styleClass.add("row-list")
            items = filteredPrincipals
            placeholder = getRx().placeholderLabel("noPrincipals")
                .apply {
                    isWrapText = true
                    textAlignment = TextAlignment.CENTER
                }
            cellFactory = Callback { PrincipalCell(this@PermissionPlanDialog) }
            // The list takes the focus before a click selects, so the field being left applies its edit to the shown principal.
            addEventFilter(MouseEvent.MOUSE_PRESSED) { requestFocus() }
            // While updating is set, the selection change comes from a reload and the fields are
            // left alone. The action flags are refreshed in either case, because deletePrincipal
            // depends on the selection.
            selectionModel.selectedItemProperty().addListener { _, _, n ->
                if (!updating) {
                    showPrincipal(n)
                }
                getRx().updateFlags()
            }
            ErrorDialog.prefSize(this, 280.0, 420.0)
        }

    private val filterField = getRx().textField("filterField").withStyleClass("search-field")
    /**
     * Clicking the main part of the button adds a user. Its menu also offers adding a role.
     */
    private val addPrincipalButton = SplitMenuButton().apply {
        graphic = Icons.addIcon().create()
        tooltip = MessageBundle.tooltip(getRx().text("addPrincipal.tooltip"))
        onAction = EventHandler { addUser() }
        items.setAll(getRx().menuItem("addUser"), getRx().menuItem("addRole"))
    }

    private val nameField = getRx().textField("nameField")
    private val kindCombo: ComboBox<PrincipalKind> = getRx().comboBox("kindCombo")
    private val databaseField = getRx().textField("databaseField")
    private val optionsField = getRx().textField("optionsField")

    private val memberOfPane = FlowPane().apply {
        hgap = 6.0
        vgap = 6.0
    }
    /**
     * The menu is rebuilt each time it opens, so it reflects roles added or renamed since it last
     * opened.
     */
    private val addMemberButton = getRx().menuButton("addMember", false).apply {
        onShowing = EventHandler { reloadMemberMenu() }
    }

    private val grantsTable: TableView<PrincipalGrant> = TableView<PrincipalGrant>().withId("grantsTable")
        .apply {
            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
            placeholder = getRx().placeholderLabel("noGrants")
            ErrorDialog.prefSize(this, 640.0, 220.0)
        }
    /**
     * Rebuilt on every opening from the project's current schemas.
     */
    private val addGrantButton = getRx().menuButton("addGrant", false).apply {
        onShowing = EventHandler { rebuildGrantMenu() }
    }

    /**
     * Document databases get a JavaScript preview and the others SQL. This matches the choice
     * between the database and options fields in createContentPane.
     */
    private val previewPane = SqlPreviewPane(
        if (DbTypeChecks.isDocumentDatabase(project)) PreviewLanguage.JavaScript else PreviewLanguage.SQL
    ).withId("previewPane").apply {
        setEditable(false)
        setReadOnly(true)
        ErrorDialog.prefSize(this, 640.0, 160.0)
    }

    override val workspace get() = parent.workspace

    init {
        getRx().registerFlag("flagHasPlan", { hasPlan() })
        getRx().registerFlag("flagPrincipalSelected", { hasPrincipalSelected() })
        getRx().registerFlag("flagGrantSelected", { hasGrantSelected() })

        planCombo.cellFactory = Callback { PlanCell(this@PermissionPlanDialog) }
        planCombo.buttonCell = PlanCell(this@PermissionPlanDialog)
        // reloadPlans selects with updating set, so this listener reacts only to a user's choice.
        // A null selection is ignored, so selectedPlan keeps its last value.
        planCombo.selectionModel.selectedItemProperty().addListener { _, _, newPlan ->
            if (!updating && newPlan != null) {
                selectedPlan = newPlan
                reloadPrincipals()
            }
        }

        // The name is committed on Enter and again on focus loss. A second call with the same text
        // matches principal.name and only restores the field.
        nameField.onAction = EventHandler { applyPrincipalEdits() }
        nameField.focusedProperty().addListener { _, _, f ->
            if (!f) applyPrincipalEdits()
        }

        kindCombo.items.setAll(PrincipalKind.USER, PrincipalKind.ROLE)
        kindCombo.cellFactory = Callback { KindCell(this@PermissionPlanDialog) }
        kindCombo.buttonCell = KindCell(this@PermissionPlanDialog)
        // Only a real change is saved. Setting kindCombo.value inside showPrincipal runs with
        // updating set, so withSelectedPrincipal skips it.
        kindCombo.valueProperty().addListener { _, _, n ->
            withSelectedPrincipal { p ->
                if (n != null && p.kind != n) {
                    p.kind = n
                    savePlan()
                }
            }
        }

        // The stored value is compared with the trimmed text, so focus loss with only added
        // surrounding spaces saves nothing.
        databaseField.focusedProperty().addListener { _, _, f ->
            if (!f) withSelectedPrincipal { p ->
                if (p.database.orEmpty() != databaseField.text.trim()) {
                    p.database = databaseField.text
                    savePlan()
                }
            }
        }
        optionsField.focusedProperty().addListener { _, _, f ->
            if (!f) withSelectedPrincipal { p ->
                if (p.options.orEmpty() != optionsField.text.trim()) {
                    p.options = optionsField.text
                    savePlan()
                }
            }
        }

        filterField.textProperty().addListener { _, _, n -> applyNameFilter(n) }

        grantsTable.selectionModel.selectedItemProperty().addListener { _, _, _ ->
            getRx().updateFlags()
        }

        // reloadPlans first sets the combo without firing its listener, then reloadPrincipals
        // fills the list once for the initial plan.
        reloadPlans()
        reloadPrincipals()
        initFocusedNode = principalList
    }

    /**
     * Lays out the plan toolbar above a horizontal split: the principal list with its filter and
     * add/delete buttons on the left, and the detail fields, memberships, grants and preview on
     * the right.
     */
    override fun createContentPane(): Node {
        val toolBar = HBox().spacedRow().aligned(Pos.CENTER_LEFT).withChildren(
            getRx().label("planLabel"),
            planCombo,
            createRowButton("addPlan") { addPlan() },
            createRowButton("renamePlan") { renamePlan() },
            createRowButton("deletePlan") { deletePlan() },
            spacer(),
            getRx().actionButton("synchronizePlan"),
            spacer(),
            Label(dbms.getDisplayNameOrDbId()).withStyleClass("text-muted")
        )

        val leftPane = VBox().asSidePane().withChildren(
            filterField,
            principalList,
            HBox().padded()
                .withChildren(addPrincipalButton, spacer(), getRx().actionButton("deletePrincipal"))
        )
        VBox.setVgrow(principalList, Priority.ALWAYS)

        val nameRow = HBox().spacedRow().aligned(Pos.CENTER_LEFT).withChildren(
            getRx().label("nameLabel"), nameField,
            getRx().label("kindLabel"), kindCombo
        )
        // Document databases show the database field and the others the options field. The hidden
        // one is still filled by showPrincipal but is not in the layout.
        if (DbTypeChecks.isDocumentDatabase(project)) {
            nameRow.withChildren(getRx().label("databaseLabel"), databaseField)
        } else {
            nameRow.withChildren(getRx().label("optionsLabel"), optionsField)
        }

        val memberOfRow = HBox().spacedRow().aligned(Pos.CENTER_LEFT)
            .withChildren(getRx().label("memberOfLabel"), memberOfPane, spacer(), addMemberButton)
        HBox.setHgrow(memberOfPane, Priority.ALWAYS)

        val grantsHeader = HBox().spacedRow().aligned(Pos.CENTER_LEFT).withChildren(
            getRx().label("grantsLabel"),
            spacer(),
            addGrantButton,
            getRx().actionButton("removeGrant")
        )

        val rightPane = VBox().spacedColumn().withChildren(
            nameRow,
            memberOfRow,
            grantsHeader,
            grantsTable,
            getRx().label("previewLabel"),
            previewPane
        )
        VBox.setVgrow(grantsTable, Priority.ALWAYS)

        // The left pane never shrinks below the list's preferred width of 280.
        leftPane.minWidthProperty().bind(principalList.prefWidthProperty())

        val splitPane = SplitPane(leftPane.padded(3.0), rightPane.padded(3.0))
            .withId("split")
            .apply {
                orientation = Orientation.HORIZONTAL
                setDividerPositions(0.28)
                // When the window is resized, only the right pane grows or shrinks.
                SplitPane.setResizableWithParent(leftPane, false)
            }
        VBox.setVgrow(splitPane, Priority.ALWAYS)

        return VBox().spacedColumn()
            .withChildren(toolBar, splitPane)
            .also { ErrorDialog.prefSize(it, 1050.0, 680.0) }
    }

    override fun createButtons() {
        addCloseButton()
        addHelpButton("users-roles.html")
    }

    /**
     * Edits are saved as they happen, so there is nothing left to apply on close.
     */
    override fun apply(): DialogResult {
        return DialogResult.CLOSE
    }

    /** Reloads the plan combo and selects the current plan */
    private fun reloadPlans() {
        // The combo's listener would otherwise call reloadPrincipals while its items are replaced.
        updating = true
        try {
            planCombo.items.setAll(plans)
            planCombo.selectionModel.select(selectedPlan)
        } finally {
            updating = false
        }
    }

    /** The name of the first free production plan proposed for a new plan */
    private fun proposePlanName(): String {
        if (plans.none { it.name.equals("production", ignoreCase = true) }) return "production"
        var i = 2
        while (true) {
            val candidate = "production_$i"
            if (plans.none { it.name.equals(candidate, ignoreCase = true) }) return candidate
            i++
        }
    }

    private fun addPlan() {
        val name = getRx().promptText(DialogUtils.sceneOf(this), "newPlan", proposePlanName())
        // A cancelled or blank prompt creates nothing. The name is trimmed before use.
        if (name.isNullOrBlank()) return
        val plan = PermissionPlan(project, name.trim())
        // The new plan is saved before it is listed, and then becomes the selected plan.
        PlanSync.save(plan)
        plans.add(plan)
        selectedPlan = plan
        reloadPlans()
        reloadPrincipals()
    }

    private fun renamePlan() {
        val plan = selectedPlan ?: return
        val newName = getRx().promptText(DialogUtils.sceneOf(this), "renamedPlan", plan.name)
        // An unchanged name after trimming does nothing. The combo is reloaded so its cells show
        // the new name.
        if (newName.isNullOrBlank() || newName.trim() == plan.name) return
        PlanSync.rename(plan, newName.trim())
        reloadPlans()
    }

    private fun deletePlan() {
        val plan = selectedPlan ?: return
        if (getRx().confirm(
                DialogUtils.sceneOf(this),
                getRx().text("confirmDeletePlan.text", plan.name),
                getRx().text("deletePlan.text")
            )
        ) {
            PlanSync.delete(plan)
            plans.remove(plan)
            // The first remaining plan becomes current, or null when it was the last, which
            // disables the plan actions.
            selectedPlan = plans.firstOrNull()
            reloadPlans()
            reloadPrincipals()
        }
    }

    /** Reloads the principal list of the selected plan */
    private fun reloadPrincipals() {
        // Without a plan the list is emptied and adding principals is disabled.
        principalItems.setAll(selectedPlan?.principals ?: emptyList())
        addPrincipalButton.isDisable = selectedPlan == null
        // The fields are cleared first. Selecting row 0 then fires the list listener, which shows
        // that principal. An empty plan leaves the fields disabled.
        showPrincipal(null)
        if (!principalItems.isEmpty()) {
            principalList.selectionModel.select(0)
        }
        updatePreview()
        getRx().updateFlags()
    }

    /**
     * A blank or null filter shows every principal. Otherwise names containing the trimmed text,
     * ignoring case, are shown. For example, "ad" keeps "Admin" and "reader".
     */
    private fun applyNameFilter(filter: String?) {
        val text = filter?.trim() ?: ""
        if (text.isEmpty()) {
            filteredPrincipals.setPredicate { true }
        } else {
            filteredPrincipals.setPredicate { p -> p.name.contains(text, ignoreCase = true) }
        }
    }

    @EnabledWhen(flag = "flagHasPlan")
    fun addUser() = addPrincipal(PrincipalKind.USER)

    @EnabledWhen(flag = "flagHasPlan")
    fun addRole() = addPrincipal(PrincipalKind.ROLE)

    /**
     * Proposes a name from the prefix "user" or "role", asks for the final name, and rejects names
     * isWrongName reports for the plan, before creating anything.
     */
    private fun addPrincipal(kind: PrincipalKind) {
        val plan = selectedPlan ?: return
        val proposed = plan.principals.proposeName(if (kind == PrincipalKind.USER) "user" else "role")
        val messageId = if (kind == PrincipalKind.USER) "newUser" else "newRole"
        val name = getRx().promptText(DialogUtils.sceneOf(this), messageId, proposed)
        if (name.isNullOrBlank()) return
        if (plan.principals.isWrongName(name.trim(), null)) {
            showError(getRx().text("duplicateName.text", name.trim()))
            return
        }
        val principal = plan.createPrincipal(name.trim(), kind)
        // In document databases a new principal starts in the project's first schema, or null when
        // the project has none.
        if (DbTypeChecks.isDocumentDatabase(project)) {
            principal.database = project.schemas.firstOrNull()?.name
        }
        savePlan()
        // Selecting the new principal fires the list listener, which shows it in the detail side.
        principalItems.setAll(plan.principals)
        principalList.selectionModel.select(principal)
    }

    @EnabledWhen(flag = "flagPrincipalSelected")
    fun deletePrincipal() {
        val plan = selectedPlan ?: return
        val principal = principalList.selectionModel.selectedItem ?: return
        if (getRx().confirm(
                DialogUtils.sceneOf(this),
                getRx().text("confirmDeletePrincipal.text", principal.name),
                getRx().text("deletePrincipal.text")
            )
        ) {
            // Memberships in other principals that name this principal as a role are marked too.
            // Refreshing every principal and then the plan lets them drop the marked entries
            // before the plan is saved and the list reloaded.
            principal.markForDeletion()
            membershipsOf(plan, principal).forEach { it.markForDeletion() }
            plan.principals.forEach { it.refresh() }
            plan.refresh()
            savePlan()
            principalItems.setAll(plan.principals)
        }
    }

    /**
     * Enables the detail controls only when a principal is given and fills them from it. It then
     * rebuilds the chips, the grant rows and the grant columns. The columns come after the rows,
     * because the privilege columns depend on the object types of those rows.
     */
    private fun showPrincipal(principal: DbPrincipal?) {
        updating = true
        try {
            selectedPrincipal = principal
            nameField.isDisable = principal == null
            kindCombo.isDisable = principal == null
            databaseField.isDisable = principal == null
            optionsField.isDisable = principal == null
            addMemberButton.isDisable = principal == null
            addGrantButton.isDisable = principal == null
            nameField.text = principal?.name ?: ""
            kindCombo.value = principal?.kind
            databaseField.text = principal?.database ?: ""
            optionsField.text = principal?.options ?: ""
            reloadMemberOf()
            grantsTable.items = FXCollections.observableArrayList(principal?.grants ?: emptyList())
            rebuildGrantColumns()
        } finally {
            updating = false
        }
    }

    /**
     * The single guard for detail-side edits: nothing happens while controls are being filled or
     * when no principal is shown.
     */
    private fun withSelectedPrincipal(action: (DbPrincipal) -> Unit) {
        if (updating) return
        selectedPrincipal?.let(action)
    }

    /** Renames the selected principal after the name field, or restores the field when the name is empty or unchanged */
    private fun applyPrincipalEdits() = withSelectedPrincipal { principal ->
        val plan = selectedPlan ?: return@withSelectedPrincipal
        // An empty name is never applied. The field is restored to the current name instead.
        val newName = nameField.text.trim()
        if (newName.isNotEmpty() && newName != principal.name) {
            if (plan.principals.isWrongName(newName, principal)) {
                showError(getRx().text("duplicateName.text", newName))
                nameField.text = principal.name
                return@withSelectedPrincipal
            }
            // The memberships are renamed before the principal, because membershipsOf matches them
            // by the principal's current name. Renaming the principal first would find none.
            membershipsOf(plan, principal).forEach { it.rename(newName) }
            principal.rename(newName)
            savePlan()
            // The reload and the reselection run with updating set, so showPrincipal is not run
            // again and the fields are left as they are.
            updating = true
            try {
                principalItems.setAll(plan.principals)
                principalList.selectionModel.select(principal)
            } finally {
                updating = false
            }
        } else {
            nameField.text = principal.name
        }
    }

    /** The memberships in [plan] that name its role [role], matched by lowercase name as the member menu does. */
    private fun membershipsOf(plan: PermissionPlan, role: DbPrincipal) = if (role.kind != PrincipalKind.ROLE) emptyList()
        else plan.principals.flatMap { p -> p.memberOf.filter { it.name.equals(role.name, ignoreCase = true) } }

    /**
     * Each membership becomes a badge with a remove button. The badge shows "name @ database" when
     * a database is set, for example "reporting @ sales".
     */
    private fun reloadMemberOf() {
        memberOfPane.children.clear()
        val principal = selectedPrincipal ?: return
        for (role in principal.memberOf) {
            val text = if (role.database != null) "${role.name} @ ${role.database}" else role.name
            val remove = getRx().button("removeMember") {
                // The remove button marks this membership, refreshes its owner, redraws the badges
                // and then saves.
                role.markForDeletion()
                principal.refresh()
                reloadMemberOf()
                savePlan()
            }.apply {
                styleClass.add("row-action")
                id = IdFactory.create("remove-member", text)
            }
            val chip = HBox().padded()
                .aligned(Pos.CENTER_LEFT)
                .withStyleClass("badge")
                .withChildren(Label(text), remove)
            memberOfPane.children.add(chip)
        }
    }

    private fun reloadMemberMenu() {
        addMemberButton.items.clear()
        val plan = selectedPlan ?: return
        val principal = selectedPrincipal ?: return
        // Existing memberships are matched by lowercase name, so a role already joined under
        // another letter case is not offered again.
        val alreadyMember = principal.memberOf.map { it.name.lowercase() }.toSet()
        for (other in plan.principals) {
            // Only other roles of this plan are listed. A principal is never offered as a member
            // of itself.
            if (other.kind == PrincipalKind.ROLE && other !== principal) {
                if (other.name.lowercase() in alreadyMember) continue
                val item = createMenuItem(other.name, Icons.roleIcon().create())
                item.id = IdFactory.create("add-member", other.name)
                item.setOnAction {
                    addMemberOf(other.name, other.database)
                }
                addMemberButton.items.add(item)
            }
        }
        // The dbms gives a comma-separated list. Entries are trimmed, and blank ones, ones
        // containing "%" and ones already joined are dropped. For example, "a, b,,c%d" gives "a"
        // and "b". These roles are only offered for document databases.
        val systemRoles = dbms.getSecuritySystemPrincipals().stringValue()
            ?.split(",")?.map(String::trim)
            ?.filter { it.isNotEmpty() && !it.contains("%") && it.lowercase() !in alreadyMember }
            ?: emptyList()
        if (DbTypeChecks.isDocumentDatabase(project) && systemRoles.isNotEmpty()) {
            if (addMemberButton.items.isNotEmpty()) {
                addMemberButton.items.add(SeparatorMenuItem())
            }
            for (roleName in systemRoles) {
                val item = createMenuItem(roleName, Icons.roleIcon().create())
                item.id = IdFactory.create("add-member", roleName)
                // A system role joins in the selected principal's own database, while a plan role
                // keeps the database of that role.
                item.setOnAction { addMemberOf(roleName, selectedPrincipal?.database) }
                addMemberButton.items.add(item)
            }
        }
        // The separators only appear between groups that actually have items.
        if (addMemberButton.items.isNotEmpty()) {
            addMemberButton.items.add(SeparatorMenuItem())
        }
        addMemberButton.items.add(
            getRx().actionMenuItem("otherRole") {
                val name = getRx().promptInput(DialogUtils.sceneOf(this), "otherRoleName")
                if (!name.isNullOrBlank()) {
                    addMemberOf(name.trim(), null)
                }
            }
        )
    }

    /**
     * Creates the membership, redraws the badges and saves. It does nothing while controls are
     * being filled or when no principal is selected.
     */
    private fun addMemberOf(role: String, database: String?) = withSelectedPrincipal { principal ->
        principal.createMemberOf(role, database)
        reloadMemberOf()
        savePlan()
    }

    /** Rebuilds the columns of the grants table - the object column, one column per privilege and the grant option column */
    private fun rebuildGrantColumns() {
        // The columns depend on the current items, so every caller sets grantsTable.items first.
        grantsTable.columns.clear()
        val objectColumn = getRx().tableColumn("objectColumn").apply {
            setCellValueFactory { ReadOnlyObjectWrapper(it.value) }
            cellFactory = Callback { ObjectCell(this@PermissionPlanDialog) }
            minWidth = 220.0
        }
        grantsTable.columns.add(objectColumn)
        // Each privilege column gets its own cell, which shows and toggles that privilege for its
        // row through setGrantPrivilege.
        for (privilege in collectPrivilegeNames()) {
            val column: TableColumn<PrincipalGrant, Any> = TableColumn<PrincipalGrant, Any>(privilege).apply {
                id = IdFactory.create("col", privilege)
                setCellValueFactory { ReadOnlyObjectWrapper(it.value) }
                cellFactory = Callback { PrivilegeCell(this@PermissionPlanDialog, privilege) }
                minWidth = 66.0
                isSortable = false
            }
            grantsTable.columns.add(column)
        }
        // The grant option column only exists when the dbms supports it.
        if (dbms.supportsGrantOption()) {
            val column = getRx().tableColumn("grantOptionColumn").apply {
                setCellValueFactory { ReadOnlyObjectWrapper(it.value) }
                cellFactory = Callback { GrantOptionCell(this@PermissionPlanDialog) }
                minWidth = 80.0
                isSortable = false
            }
            grantsTable.columns.add(column)
        }
    }

    /** All the privilege columns - what the dbms defines for the object types the selected principal already has grants on, or for the tables and the collections, when there are no grants yet */
    private fun collectPrivilegeNames(): List<String> {
        // Privilege names are merged without case, keeping the first spelling and order. For
        // example, with table privileges SELECT, INSERT and view privileges select, the columns
        // are SELECT and INSERT.
        val objectTypes = grantsTable.items.map { it.objectType }.distinct()
            .ifEmpty { listOf(if (DbTypeChecks.isDocumentDatabase(project)) ObjectType.collection else ObjectType.table) }
        val result = ArrayList<String>()
        for (type in objectTypes) {
            for (privilege in dbms.securityPrivileges(type)) {
                if (result.none { it.equals(privilege, ignoreCase = true) }) result.add(privilege)
            }
        }
        return result
    }

    private fun rebuildGrantMenu() {
        addGrantButton.items.clear()
        for (type in dbms.securedTypes()) {
            // One submenu per type the dbms secures, with the first letter raised, for example
            // "table" becomes "Table".
            val typeMenu = Menu(type.name.replaceFirstChar { it.uppercase() })
            typeMenu.id = IdFactory.create("grant-type", type.name)
            for (objectName in collectObjectNames(type)) {
                val item = createMenuItem(objectName, null)
                item.id = IdFactory.create("grant-object", objectName)
                item.setOnAction {
                    addGrantFor(type, objectName)
                }
                typeMenu.items.add(item)
            }
            // Each submenu ends with an entry for typing a name that is not in the project.
            typeMenu.items.add(
                getRx().actionMenuItem("otherObject") {
                    val name = getRx().promptInput(DialogUtils.sceneOf(this), "otherObjectName")
                    if (!name.isNullOrBlank()) addGrantFor(type, name.trim())
                }
            )
            addGrantButton.items.add(typeMenu)
        }
    }

    /**
     * Names are qualified by schema, for example "sales.orders". Functions and procedures add
     * "()", as in "sales.total()". Schema and database types list the schema names, and "other"
     * lists nothing.
     */
    private fun collectObjectNames(type: ObjectType): List<String> {
        val result = ArrayList<String>()
        for (schema in project.schemas) {
            when (type) {
                ObjectType.schema, ObjectType.database -> result.add(schema.name)
                ObjectType.table, ObjectType.collection -> schema.tables.forEach { result.add(schema.name + "." + it.name) }
                ObjectType.view -> schema.views.forEach { result.add(schema.name + "." + it.name) }
                ObjectType.function -> schema.functions.forEach { result.add(schema.name + "." + it.name + "()") }
                ObjectType.procedure -> schema.procedures.forEach { result.add(schema.name + "." + it.name + "()") }
                ObjectType.sequence -> schema.sequences.forEach { result.add(schema.name + "." + it.name) }
                ObjectType.other -> Unit
            }
        }
        return result
    }

    private fun addGrantFor(type: ObjectType, objectName: String) = withSelectedPrincipal { principal ->
        val grant = principal.getOrCreateGrant(type, objectName)
        if (grant.privileges.isEmpty()) {
            val privileges = dbms.securityPrivileges(type)
            if (privileges.isNotEmpty()) {
                grant.privileges = listOf(privileges.first())
            }
        }
        // The rows and columns are rebuilt, because a new object type can add privilege columns.
        // The grant is then selected so it can be removed at once.
        grantsTable.items = FXCollections.observableArrayList(principal.grants)
        rebuildGrantColumns()
        grantsTable.selectionModel.select(grant)
        savePlan()
    }

    @EnabledWhen(flag = "flagGrantSelected")
    fun removeGrant() {
        // The selected grant is read before the guard, so nothing happens when no row is selected.
        val grant = grantsTable.selectionModel.selectedItem ?: return
        withSelectedPrincipal { principal ->
            grant.markForDeletion()
            // Refreshing the principal drops the marked grant from its grants before the table is
            // reloaded.
            principal.refresh()
            grantsTable.items = FXCollections.observableArrayList(principal.grants)
            rebuildGrantColumns()
            savePlan()
        }
    }

    private fun hasPlan() = selectedPlan != null

    private fun hasPrincipalSelected() = principalList.selectionModel.selectedItem != null

    private fun hasGrantSelected() = grantsTable.selectionModel.selectedItem != null

    /** Toggles one privilege of a grant [grant], keeps the privileges of the grant in the order the dbms lists them */
    internal fun setGrantPrivilege(grant: PrincipalGrant, privilege: String, on: Boolean) {
        val ordered = dbms.securityPrivileges(grant.objectType)
        val selected = grant.privileges.map { it.lowercase() }.toMutableSet()
        if (on) selected.add(privilege.lowercase()) else selected.remove(privilege.lowercase())
        grant.privileges = ordered.filter { selected.contains(it.lowercase()) }
        savePlan()
    }

    /** Regenerates the preview - the commit script of the selected plan against an empty plan */
    private fun updatePreview() {
        val plan = selectedPlan
        if (plan == null) {
            previewPane.setScript(null)
            previewPane.setMessage(getRx().text("noPlan.text"))
            return
        }
        try {
            // Comparing the plan, as the left side, with an empty plan of the same name yields the
            // statements that create the whole plan.
            val empty = PermissionPlan(project, plan.name)
            val script = SyncPair(plan, empty).generateCommitScript(project.dbId, null, SyncSide.left).toString()
            previewPane.setMessage(if (script.isBlank()) getRx().text("noStatements.text") else "")
            previewPane.setScript(script)
        } catch (e: Throwable) {
            LOG.error(e) { "Cannot generate the permission plan preview script" }
            previewPane.setScript(e.message)
        }
    }

    @EnabledWhen(flag = "flagHasPlan")
    fun synchronizePlan() {
        val plan = selectedPlan ?: return
        // Without a connector nothing runs. The sync task runs through the workspace with the
        // dialog window as its owner.
        val connector = workspace.connectorFor(this) ?: return
        workspace.rx().runTask(
            SyncTask(workspace, dialogPane.scene.window, plan, connector)
        )
    }

    /** Creates a row action button configured from [messageId] */
    private fun createRowButton(messageId: String, handler: () -> Unit): Button {
        return Button().apply {
            styleClass.add("row-action")
            getRx().configureButton(messageId, this, false)
            setOnAction { handler() }
        }
    }

    /**
     * Mnemonic parsing is off, so underscores in names such as "production_2" are shown as they
     * are.
     */
    private fun createMenuItem(text: String, graphic: Node?): MenuItem = MenuItem(text, graphic).apply {
        isMnemonicParsing = false
    }

    /**
     * Called after every edit. A failed save is logged and shown, but the list redraw and preview
     * update still run. Without a plan only those two steps run.
     */
    internal fun savePlan() {
        val plan = selectedPlan
        if (plan != null) {
            try {
                PlanSync.save(plan)
            } catch (e: Exception) {
                LOG.error(e) { "cannot save the permission plan '" + plan.name + "'" }
                getRx().showException(DialogUtils.sceneOf(this), e)
            }
        }
        // The list is redrawn so its cells reflect changes made in place, such as a changed kind.
        principalList.refresh()
        updatePreview()
    }

    companion object {
        private val LOG = LogWrapper(LogManager.getLogger(LoggerFactory.loggerName(Companion::class.java)))
    }
}
