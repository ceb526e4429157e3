/*
 * Checks that expressions built over a recorded Person become SQL clauses that filter rows in an
 * in-memory SQLite table, that a defaulted recorded property reads and stores values, and that a
 * string-keyed state machine moves on integer input. Person's properties delegate to its recorder,
 * and names() builds a fresh table for each call.
 */
package com.fast.data

import com.fast.data.expression.DataRecord
import com.fast.data.expression.ExpressionBuilder.Companion.expression
import com.fast.data.expression.Recorder
import com.fast.data.store.SqlScriptTranslator
import com.fast.state.StateMachine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.sql.DriverManager

class Person : DataRecord {
    override val recorder = Recorder()
    var name: String? by recorder
    var age: Int? by recorder
    var level: Int by recorder.def(1)
}

class DataKtTest {
    private fun names(sql: String): List<String> =
        DriverManager.getConnection("jdbc:sqlite::memory:").use { connection ->
            connection.createStatement().use { statement ->
                statement.execute("create table person(name text, age int)")
                // Three o'neil rows aged 12, 40 and 70 let the tests tell age filters apart; the
                // doubled quote is how SQL escapes a quote.
                statement.execute("insert into person values('ann', 30), ('bob', 70), ('o''neil', 12), ('o''neil', 40), ('o''neil', 70)")
                val names = mutableListOf<String>()
                // The translated clause is pasted after "from person", so it must be valid SQL
                // there.
                statement.executeQuery("select name || ':' || age from person $sql").use { while (it.next()) names.add(it.getString(1)) }
                names
            }
        }

    @Test
    fun expressionBuildsSqlThatRuns() {
        val where = Person().expression {
            where { (age gt 18) and { name into setOf("ann", "o'neil") } }
        }
        // Trace: age > 18 drops o'neil 12, and the name set drops bob.
        assertEquals(listOf("ann:30", "o'neil:40", "o'neil:70"), names(SqlScriptTranslator.visit(where)))
    }

    @Test
    fun expressionKeepsGroupingNegationAndQuotes() {
        val where = Person().expression {
            where { (name eq "o'neil") and { (age lt 20) or ((age gt 0) not { age lt 65 }) } }
        }
        // o'neil 40 fails both branches: it is not under 20, and it is under 65.
        assertEquals(listOf("o'neil:12", "o'neil:70"), names(SqlScriptTranslator.visit(where)))
    }

    @Test
    fun defaultedPropertiesKeepRecordedValues() {
        val person = Person()
        assertEquals(1, person.level)
        person.level = 5
        // The setter stores the value in the recorder under the property's name.
        assertEquals(5, person.recorder["level"])
        assertEquals(5, person.level)
    }

    @Test
    fun stateMachineMovesOnInput() {
        val seen = mutableListOf<String>()
        val machine = StateMachine.machine<String, Int> { m ->
            with(m) {
                "idle" { (1 to "run").transit { input, state -> seen.add("$input:$state") } }
                "run" { 2 to "idle" } enter { seen.add("enter ${it.name()}") }
            }
        }
        machine.init("ctx", "idle")
        // Idle has no transition for 3, so nothing is recorded.
        machine.input(3)
        machine.input(1)
        // The enter callback runs before the transit callback.
        assertEquals(listOf("enter run", "1:run"), seen)
        assertEquals("ctx", machine.find("run")!!.context())
        // "run" goes back to "idle" through a transition with no transit callback.
        machine.input(2)
        machine.input(1)
        assertEquals(listOf("enter run", "1:run", "enter run", "1:run"), seen)
    }
}
