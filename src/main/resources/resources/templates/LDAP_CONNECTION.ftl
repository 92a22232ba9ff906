<p>${name}: unable to connect to the domain controller ${content.host} (seen ${count} times).</p>
